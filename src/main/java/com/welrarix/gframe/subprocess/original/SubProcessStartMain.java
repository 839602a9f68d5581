/*
 * Entry point of a child process: main parses a TaskVO from its first argument, stores the parent
 * executor's address and the task in ParentExeProcessData, sets up logging, writes its PID file,
 * installs ExitHandler as a shutdown hook and then calls the module's main method by reflection.
 * It then starts the status sender and memory collector threads and polls its thread group until
 * exactly three threads remain, queues a final success or failure status and returns.
 * createTaskStatusVO is shared with ExitHandler, and both depend on
 * startSubProcessTaskStatusSender having stored the task first.
 */
package com.welrarix.gframe.subprocess.original;

import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.executor.moudle.MoudleInfo;
import com.welrarix.gframe.executor.process.TaskStatusSender;
import com.welrarix.gframe.subprocess.common.ParentExeProcessData;
import com.welrarix.gframe.subprocess.common.SubProcessMemoryCollector;
import com.welrarix.gframe.subprocess.common.TaskStatus2ExecutorSender;
import com.welrarix.gframe.subprocess.util.LogUtil;
import com.welrarix.gframe.vo.TaskStatusVO;
import com.welrarix.gframe.vo.TaskVO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;

/**
 * 子进程入口类
 *
 */
public class SubProcessStartMain {

    private static Log log = LogFactory.getFactory().getInstance(SubProcessStartMain.class);

    /**
     * Set once in main; the other static methods read it and need main to have run first.
     */
    private static TaskVO flowTask = null;

    /**
     * Name of the TaskVO parameter that holds the module directory, not a path itself.
     */
    public static String modulePath = "moudlePath";

    public static void main(String[] args) throws Exception {
        System.out.println("********env_GFRAME_HOME["+System.getenv("GFRAME_HOME"));
        System.out.println("********javaPro_GFRAME_HOME["+System.getProperty("GFRAME_HOME"));
        System.out.println("********userDir["+System.getProperty("user.dir"));
        System.out.println("********workPath["+System.getProperty("workPath"));
        System.out.println("********java.class.path["+System.getProperty("java.class.path"));

        if(args == null || args.length<1){
            throw new Exception("input params is null!");
        }
        //初始化参数
        flowTask = new TaskVO();
        try {
            flowTask.fromJson(args[0]);
        } catch (JSONException e1) {
            throw new Exception("from json str to TaskVO fail",e1);
        }
        //初始化父进程任务实例执行
        if(!startSubProcessTaskStatusSender()){
            throw new Exception("startSubProcessTaskStatusSender fail,"
                    +"maybe flowTask can not contants parent_executor_port,parent_executor_ip,parent_executor_name");
        }

        //初始化log
        initLog();

        log.info("rec one task \n"+args[0]);

        //写进程ID到user.dir
        String subProcessPidFile = System.getProperty("user.dir")+SysEnvVar.SYS_FILE_SPARATOR+"process.pid";
        String subProcessPid = writeSubProcessPidFile(subProcessPidFile);
        log.info("writeSubProcessPid["+subProcessPid+"]File["+subProcessPidFile+"] succ");

        // Registered before the module runs, so an exit during or after the module's main still
        // reaches ExitHandler.
        Runtime.getRuntime().addShutdownHook(new ExitHandler());
        //开始执行TaskVO
        String mainClass = flowTask.getPara("mainClass");
        try{
            Class<?> mainClass_ = Class.forName(mainClass);
            Method getTipMethod1 = mainClass_.getMethod("main",String[].class);//方法名 参数类型
            // getMethod finds only a public main(String[]); newInstance needs an accessible no-arg
            // constructor, and invoke ignores the instance if main is static. The empty array is
            // wrapped in Object[] so it is passed as one argument and not spread as varargs.
            Object obj = mainClass_.newInstance();
            String[] argss = new String[]{};
            getTipMethod1.invoke(obj,new Object[]{argss});
        }catch (Exception e){
            String msg  = "";
            // An exception thrown inside the module's main arrives wrapped, so its message is
            // taken from the cause; reflection errors such as a missing class use their own
            // message.
            if(e instanceof InvocationTargetException){
                Throwable de = null ;
                de = ((InvocationTargetException) e).getTargetException();
                if(de!= null){
                    msg = de.getMessage();
                }
            }else{
                msg = e.getMessage();
            }
            // Only queues a -1 status; execution still goes on to the monitoring loop below.
            SubProcessStartMain.sendTaskStatus(-1,"启动模块失败"+msg);
        }
        log.info("subProcess mainClass["+mainClass+"] main fuction exe finish!");

        new TaskStatus2ExecutorSender().start();
        new SubProcessMemoryCollector().start();

        // The pause gives the two threads just started time to become active before threads are
        // counted.
        Thread.sleep(2000);
        boolean isNomalExit = true;
        while(true){
            Thread[] lstThreads = findCurrentThreadAllThreads();
            log.info("ThreadSize ="+lstThreads.length);
            /* 遍历线程 */
            if (lstThreads.length == 3) {
                for (Thread thread : lstThreads) {
                    log.info("线程id："+thread.getId() + " 线程名称：" + thread.getName() + " 线程状态：" + thread.getState());
                    if("main".equals(thread.getName()) ||"TaskStatus2ExecutorSender".equals(thread.getName()) ||"SubProcessMemoryCollector".equals(thread.getName())){
                        isNomalExit = true;
                    }else{
                        isNomalExit = false;
                        break;
                    }
                }
                if(isNomalExit){
                    sendTaskStatus(2,"模块执行完成");
                } else{
                    sendTaskStatus(-1,"子进程管线程退出导致异常模块退出");
                }
                // Returning ends main; the JVM exits only once the remaining non-daemon threads
                // end, and ExitHandler runs during that shutdown.
                return;
            }
            Thread.sleep(100) ;
        }

    }

    /**
     * Returns false without touching ParentExeProcessData when any of the three parameters is
     * blank; a port that is not numeric makes Integer.valueOf throw NumberFormatException, which
     * main does not catch.
     */
    public static boolean startSubProcessTaskStatusSender(){
        String parent_executor_port = flowTask.getPara("parent_executor_port");
        String parent_executor_ip = flowTask.getPara("parent_executor_ip");
        String parent_executor_name = flowTask.getPara("parent_executor_name");
        if(StringUtils.isNotBlank(parent_executor_port)&&StringUtils.isNotBlank(parent_executor_ip)&&StringUtils.isNotBlank(parent_executor_name)){
            Integer parent_executor_port_ = Integer.valueOf(parent_executor_port);
            ParentExeProcessData.setParentExeNodePort(parent_executor_port_);
            ParentExeProcessData.setParentExeNodeIp(parent_executor_ip);
            ParentExeProcessData.setParentExeNodeName(parent_executor_name);
            ParentExeProcessData.setFlowTask(flowTask);
            ParentExeProcessData.setSubProcessFlag(true);
            return true;
        }else{
            return false;
        }
    }

    /**
     * 初始化log4j日志和logback日志
     */
    public static void initLog(){
        // The module name becomes the logFileName system property before LogUtil initializes log4j
        // and logback.
        String moudleName = flowTask.getPara(MoudleInfo.moudleName);
        System.setProperty("logFileName",moudleName);
        LogUtil.initLog4j();
        LogUtil.initLogBack();
    }

    /**
     * Copies the module directory into workPath under the module directory's own name, leaving out
     * entries named like the last segment of libPath; any failure is rethrown wrapped, with the
     * cause kept.
     */
    public static String copyMoudle2WorkPath() throws Exception{
        File workPathDir = null;
        File modulePathDir = null;
        try{
            String  moduleDir = flowTask.getPara(modulePath);
             modulePathDir = new File(moduleDir);
            //放到workpath
            String workPath = System.getProperty("workPath")+ SysEnvVar.SYS_FILE_SPARATOR+modulePathDir.getName();
            workPathDir = new File(workPath);
            //copy moduleDir到workpath
            //过了libpath
            String libPath = flowTask.getPara(MoudleInfo.libPath_);
            // Only the last path segment is kept, so for a libPath of /opt/m/lib any entry named
            // lib is skipped.
            String libDirName = new File(libPath).getName();
            ModuleFilter moduleFilter = new ModuleFilter();
            moduleFilter.setLibDirName(libDirName);
            log.info("start copy srcDir["+modulePathDir+"]to destDir["+workPathDir+"] without libpath["+libPath+"]");
            FileUtils.copyDirectory(modulePathDir,workPathDir,moduleFilter);
        }catch(Exception e){
            throw new Exception("copyMoudle2WorkPath fail",e);
        }

        return workPathDir.getAbsolutePath();
    }

    /**
     * 写进程号子进程号到user.dir+"process.pid
     * @return 子进程号
     */
    public static String writeSubProcessPidFile(String subProcessPidFile) throws Exception {
        String subProcessPid = getProcessID();
        File file = new File(subProcessPidFile);
        BufferedWriter bw =  null;
        try{
            // FileOutputStream replaces an existing process.pid, and the writer uses the platform
            // default charset.
            bw =
                    new BufferedWriter(
                            new OutputStreamWriter(
                                    new FileOutputStream(file)));
            bw.write(subProcessPid);
            log.info("Under dir["+System.getProperty("user.dir")+"] write Current child process pid["+subProcessPid+"] to process.pid file");
        }catch(Exception e){
            throw new Exception("writeSubProcessPidFile fail",e);
        }finally {
            if(bw != null){
                try {
                    // Flush and close are tried separately, so a failing flush still lets the file
                    // be closed; both errors are only printed.
                    bw.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return subProcessPid;
    }

    /**
     * 获取当前进程ID
     */
    public static String getProcessID() {
        RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
        // The runtime name is usually pid@hostname on common JVMs, so "12345@host" yields "12345";
        // the specification does not guarantee that form.
        return runtimeMXBean.getName().split("@")[0];
    }

    static class ModuleFilter implements FileFilter {
        private String libDirName = null;
        @Override
        public boolean accept(File file) {
            // Matches by exact name; with libDirName left null every entry is accepted.
            if (!file.getName().equals(libDirName)) {
                return true;
            } else {
                return false;
            }
        }
        public String getLibDirName() {
            return libDirName;
        }
        public void setLibDirName(String libDirName) {
            this.libDirName = libDirName;
        }
    }

    /**
     * 获取当前任务所有线程
     *
     */
    public static Thread[] findCurrentThreadAllThreads(){
        // activeCount is only an estimate and also counts threads in subgroups; enumerate fills at
        // most the array's length.
        ThreadGroup currentGroup = Thread.currentThread().getThreadGroup();
        int noThreads = currentGroup.activeCount();
        Thread[] lstThreads = new Thread[noThreads];
        currentGroup.enumerate(lstThreads);
        return lstThreads;
    }

    public static void sendTaskStatus(int result, String description){
        TaskStatusVO tv = createTaskStatusVO(result, description);
        // Queued in TaskStatusSender rather than sent at once.
        TaskStatusSender.addTaskStatus(tv);
    }

    public static TaskStatusVO createTaskStatusVO(int result, String description){
        TaskVO taskVo = ParentExeProcessData.getFlowTask();
        String flowType = "execute";
        // Requires the task stored by startSubProcessTaskStatusSender and a non-null policy;
        // standing maps to active, as in the heartbeat thread.
        if("standing".equals(taskVo.getPolicyvo().getPolicy_type())){
            flowType = "active";
        }

        //描述超过100字符取前100字符
        if(description!=null && description.length()> 100){
            description = description.substring(0, 100);
        }

        TaskStatusVO tv = TaskStatusVO.Builder.build(
                taskVo
                , result
                , description
                , flowType);

        return tv;
    }

}
