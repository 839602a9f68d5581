package com.welrarix.gframe.common.config;

import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.executor.process.zk.GetGroupTaskProcesser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 主配置 cfg/gframe.properties；系统属性或环境变量中的同名项优先
 */
public class ConfigUtil extends HeartBeatConfigUtil
{
    private static Log log = LogFactory.getFactory().getInstance(ConfigUtil.class);

    private static ConfigUtil instance = null;

    private ConfigUtil()
    {
        this(SysEnvVar.GFRAME_DIR_CFG + "gframe.properties");
    }

    public ConfigUtil(String path)
    {
        super(path);
        isEnv2DConfig = isYarn();
    }

    public static synchronized ConfigUtil getInstance()
    {
        if (instance == null)
        {
            instance = new ConfigUtil();
        }
        return instance;
    }

    /**
     * Under yarn the settings are handed in as system properties or environment variables, and
     * isYarn=true says so.
     */
    public static boolean isYarn()
    {
        return Boolean.parseBoolean((String)getParamFromSystem("isYarn", false, "false"));
    }

    /**
     * True when one of this executor's groups is listed in the advanced property
     * proces_stask_group_names (comma separated): such an executor takes process-level tasks only.
     */
    public static boolean isProcessExecutor()
    {
        try
        {
            String names = DCFactory.getDcUtil().getCoreData().getCfgAdvanced().get("proces_stask_group_names");
            if (names == null || names.trim().length() == 0)
            {
                return false;
            }
            for (String name : names.split(","))
            {
                if (GetGroupTaskProcesser.getGroupNames().contains(name.trim()))
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            log.error("读取高级属性proces_stask_group_names失败", e);
        }
        return false;
    }
}
