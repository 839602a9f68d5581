/*
 * Holds shared string and number constants: names of the two databases, names of the three runtime
 * types, and key names for the parent executor and scan times.
 */
package com.welrarix.gframe.common.constant;

public class Constant
{

    /**
     * 运行数据库
     */
    public static final String run_db = "run_db";

    /**
     * 配置库
     */
    public static final String config_db = "config_db";

    /**
     * Declared as a boxed Integer, so callers comparing it with == against another Integer get
     * reference equality rather than numeric equality.
     */
    public static final Integer EXECUTOR_DISPATCHER_LENGTH = 100000;

    /**
     * Three runtime type names, compared as plain strings.
     */
    public static final String javaModuleProcess_runtime_type = "javaModuleProcess";

    public static final String process_runtime_type = "process";

    public static final String thread_runtime_type = "thread";

    /**
     * 父任务执行者端口
     */
    public static final String parent_executor_port = "parent_executor_port";

    /**
     * 父任务执行者ip
     */
    public static final String parent_executor_ip = "parent_executor_ip";

    public static final String parent_executor_name = "parent_executor_name";

    public static final String SCAN_STOP_TIME = "SCAN_STOP_TIME";

    /**
     * 扫描调度任务开始时间
     */
    public static final String SCAN_START_TIME = "SCAN_START_TIME";

    /**
     * 文件编码
     */
    public static final String FILE_ENCOFING = "file_encoding";

}
