/*
 * Reads OS and Java system properties once, when the class is initialised, and builds every gframe
 * directory path from one home directory.
 */
package com.welrarix.gframe.common.constant;

import org.apache.commons.lang.StringUtils;

/**
 * 系统属性及gframe目录路径常量
 */
public class SysEnvVar
{

    public static final String SYS_OS_VERSION = System.getProperty("os.version");

    public static final String SYS_OS_NAME = System.getProperty("os.name");

    public static final String SYS_JAVA_VERSION = System.getProperty("java.version");

    public static final String SYS_JAVA_HOME = System.getProperty("java.home");

    public static final String SYS_FILE_SPARATOR = System.getProperty("file.separator");

    public static final String GFRAME_DIR_HOME_ENV = System.getenv("GFRAME_HOME");

    public static final String APP_HOME_D = System.getProperty("APP_HOME");

    /**
     * GFRAME_HOME from the environment wins when not blank; otherwise the APP_HOME system property
     * is used. Example on Unix: GFRAME_HOME=/opt/gf gives "/opt/gf/" and GFRAME_DIR_CFG
     * "/opt/gf/cfg/". With neither set the result is "null/".
     */
    public static final String GFRAME_DIR_HOME = StringUtils.isNotBlank(GFRAME_DIR_HOME_ENV)
                                                                                             ? GFRAME_DIR_HOME_ENV + SYS_FILE_SPARATOR
                                                                                             : APP_HOME_D
                                                                                               + SYS_FILE_SPARATOR;

    /**
     * Static fields initialise in textual order, so each path must stay below the fields it is
     * built from, or it would see null.
     */
    public static final String GFRAME_DIR_CFG = GFRAME_DIR_HOME + "cfg" + SYS_FILE_SPARATOR;

    public static final String GFRAME_DIR_DEV = GFRAME_DIR_CFG + "dev" + SYS_FILE_SPARATOR;
    
    public static final String GFRAME_DIR_GCP = GFRAME_DIR_CFG + "gcp" + SYS_FILE_SPARATOR;

    public static final String GFRAME_DIR_CMD = GFRAME_DIR_HOME + "cmd" + SYS_FILE_SPARATOR;

    public static final String GFRAME_DIR_DATA = GFRAME_DIR_HOME + "data" + SYS_FILE_SPARATOR;

    public static final String GFRAME_DIR_TEMP = GFRAME_DIR_HOME + "temp" + SYS_FILE_SPARATOR;

    /**
     * Component, flow, support, module and machine directories sit under data rather than directly
     * under home.
     */
    public static final String GFRAME_DIR_COMPONENT = GFRAME_DIR_DATA + "component" + SYS_FILE_SPARATOR;

    public static final String GFRAME_DIR_FLOW = GFRAME_DIR_DATA + "flow" + SYS_FILE_SPARATOR;

    public static final String GFRAME_DIR_SUPPORT = GFRAME_DIR_DATA + "support" + SYS_FILE_SPARATOR;
    
    public static final String GFRAME_DIR_MOUDLE = GFRAME_DIR_DATA + "module" + SYS_FILE_SPARATOR;

    public static final String GFRAME_DIR_LOG = GFRAME_DIR_HOME + "log" + SYS_FILE_SPARATOR;

    public static final String GFRAME_MACHINE_DATA = GFRAME_DIR_DATA + "machine" + SYS_FILE_SPARATOR;

    public static final String GFRAME_DIR_LIB = GFRAME_DIR_HOME + "lib" + SYS_FILE_SPARATOR;

    /**
     * Same string as the home directory.
     */
    public static final String GFRAME_DIR_VERSION = GFRAME_DIR_HOME;

}
