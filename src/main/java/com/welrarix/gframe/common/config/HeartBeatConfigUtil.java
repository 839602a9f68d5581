/*
 * Keeps a properties file in memory and rereads it whenever the file's modification time differs
 * from the one recorded at the last load or write. String and typed lookups check JVM system
 * properties and environment variables first, then the file. Writes go into the in-memory table
 * and the whole table is stored back to the file. One lock object guards replacing and reading the
 * table and writing the file. An instance comes either from getInstance, which uses
 * threadHeartMonitor.properties in the cfg directory, or from the path constructor; both load at
 * once.
 */
package com.welrarix.gframe.common.config;

import com.welrarix.gframe.common.constant.SysEnvVar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HeartBeatConfigUtil
{

    private static Log log = LogFactory.getFactory().getInstance(HeartBeatConfigUtil.class);

    /**
     * Replaced by a new table on each load, so readers must take it under lock rather than keep a
     * reference across a reload.
     */
    private Properties pro = null;

    private Object lock = new Object();

    private File conf;

    /**
     * Modification time of the file as of the last successful load or store; any mismatch with the
     * file triggers a reload before get, set or getKeys.
     */
    private long lastModify = 0;

    /**
     * 是否是以--D方式进行的传参，如果是，则不需要set写入
     */
    protected boolean isEnv2DConfig = false;

    private HeartBeatConfigUtil()
    {
        // GFRAME_DIR_HOME becomes the text "null" plus the separator when neither GFRAME_HOME nor
        // APP_HOME is set, so equality here means no home directory was given and conf stays
        // unassigned.
        if (!SysEnvVar.GFRAME_DIR_HOME.equals(null + SysEnvVar.SYS_FILE_SPARATOR))
        {
            conf = new File(SysEnvVar.GFRAME_DIR_CFG + "threadHeartMonitor.properties");                load();
        }
        else
        {
            log.error("缺少环境变量，请确认启动脚本的配置项");
        }
    }

    public HeartBeatConfigUtil(String path)
    {
        conf = new File(path);
        load();
    }

    private static HeartBeatConfigUtil instance = null;

    /**
     * Lazily creates the shared instance on first call and returns the same object afterwards.
     */
    public static HeartBeatConfigUtil getInstance()
    {
        if (instance == null)
        {
            instance = new HeartBeatConfigUtil();
        }
        return instance;
    }

    public void load()
    {

        log.debug("加载文件路径:" + conf.getAbsolutePath());
        FileInputStream in = null;
        try
        {
            synchronized (lock)
            {
                // A fresh empty table is installed before reading, so if the file cannot be opened
                // or parsed, lookups see no file entries and fall back to their defaults.
                pro = new Properties();

                in = new FileInputStream(conf);
                pro.load(in);
                // The timestamp is recorded only after a successful parse; on failure it keeps its
                // old value, so the next access tries to load again.
                lastModify = conf.lastModified();
            }

        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            try
            {
                // After a failed load the calling thread blocks for one minute before returning,
                // which also delays whichever get, set or getKeys triggered the reload.
                Thread.sleep(1000 * 60); // 暂停1分钟
            }
            catch (InterruptedException e1)
            {

            }
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    log.error("配置文件输入关闭异常！", e);
                }
            }
        }
    }

    public void set(String key, String value)
    {
        // When this flag is true, values are taken to come from system properties or the
        // environment, and nothing is written to the file.
        if (isEnv2DConfig)
        {
            log.warn("under yarn ,will not set value into gframe.properties");
            return;
        }
        // The file is reread first so that edits made on disk by others since the last load are
        // kept when the table is stored back.
        if (conf.lastModified() != lastModify)
        {
            load();
        }
        pro.setProperty(key, value);
        if (log.isDebugEnabled())
        {
            log.debug("配置项写入：" + "配置项目前状态\n" + pro.toString());
        }
        FileOutputStream out = null;
        try
        {
            synchronized (lock)
            {
                out = new FileOutputStream(conf);
                pro.store(out, "");
                // Records the time of this write so the next access does not reload a file that
                // only this instance changed.
                lastModify = conf.lastModified();
            }
        }
        catch (FileNotFoundException e)
        {
            log.error("写入配置文件失败,文件不存在异常！", e);
        }
        catch (IOException e)
        {
            log.error("写入配置文件失败！", e);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    log.error("配置文件输出关闭异常！", e);
                }
            }
        }
    }

    /**
     * Order of lookup: a non-blank system property, then a non-blank environment variable, then
     * the file entry; a missing or whitespace-only file entry yields def. Example: with no
     * property or variable and the file line timeout= , get("timeout", "30") returns "30".
     */
    public String get(String key, String def)
    {
        String resut = null;
        // 优先读取系统属性或环境变量中的值
        String env_D_value = (String)getParamFromSystem(key, false, null);
        if (StringUtils.isNotBlank(env_D_value))
        {
            log.debug("under yarn,from env/-D get value");
            return env_D_value;
        }

        String ret = def;
        if (conf.lastModified() != lastModify)
        {
            load();
        }
        synchronized (lock)
        {
            if (pro != null)
            {
                ret = pro.getProperty(key, def);
                if (log.isDebugEnabled())
                {
                    log.debug("读取配置文件值key：" + key + "，value：" + ret);
                }
                if (ret == null || ret.trim().length() == 0)
                { // 过滤空字串
                    return def;
                }
            }
            return ret;
        }
    }

    public Set<String> getKeys()
    {
        Set<String> result = null;
        if (conf.lastModified() != lastModify)
        {
            load();
        }
        synchronized (lock)
        {
            if (pro != null)
            {
                // Returns the key names of the file entries only; names supplied through system
                // properties or the environment are not included.
                result = pro.stringPropertyNames();
            }
        }
        return result;
    }

    /**
     * The default is turned into text so it passes through the string lookup; a non-numeric stored
     * value makes Integer.parseInt throw NumberFormatException, and the same holds for the double,
     * float and long versions.
     */
    public int get(String keyName, int def)
    {
        return Integer.parseInt(get(keyName, String.valueOf(def)));
    }

    public double get(String keyName, double def)
    {
        return Double.parseDouble(get(keyName, String.valueOf(def)));
    }

    public float get(String keyName, float def)
    {
        return Float.parseFloat(get(keyName, String.valueOf(def)));
    }

    public long get(String keyName, long def)
    {
        return Long.parseLong(get(keyName, String.valueOf(def)));
    }

    /**
     * Boolean.parseBoolean never throws: any value other than a case-insensitive "true" gives
     * false.
     */
    public boolean get(String keyName, boolean def)
    {
        return Boolean.parseBoolean(get(keyName, String.valueOf(def)));
    }

    /**
     * 从系统属性或环境变量中获取参数
     * @param paramName
     * @param isInt
     *            获取变量的类型是否为int
     * @param defaultValue
     *            未获取到时返回的默认值
     * @return
     */
    public static Object getParamFromSystem(String paramName, boolean isInt, Object defaultValue)
    {
        // 优先读取系统属性，其次读取环境变量
        String paramProValue = System.getProperty(paramName);
        // A system property wins over an environment variable of the same name; blank values in
        // either place are treated as absent.
        if (StringUtils.isNotBlank(paramProValue))
        {
            if (isInt)
            {
                // A non-numeric value with isInt set throws NumberFormatException to the caller.
                return Integer.valueOf(paramProValue);
            }
            return paramProValue;
        }

        String paramEnvValue = System.getenv(paramName);
        if (StringUtils.isNotBlank(paramEnvValue))
        {
            if (isInt)
            {
                return Integer.valueOf(paramEnvValue);
            }
            return paramEnvValue;
        }

        // With isInt set, the default must be an Integer or the cast throws ClassCastException.
        if (isInt && defaultValue != null)
        {
            return (Integer)defaultValue;
        }

        return defaultValue;
    }

    /**
     * Reads two keys, writes one, and reads both again to show that set updates later get results.
     */
    public static void main(String[] args)
    {
        HeartBeatConfigUtil configUtil = new HeartBeatConfigUtil("D:/1/gframe.properties");
        System.out.println(configUtil.get("serverlist", ""));
        System.out.println(configUtil.get("timeout", ""));

        configUtil.set("serverlist", "203.0.113.11:2234");
        System.out.println(configUtil.get("serverlist", ""));
        System.out.println(configUtil.get("timeout", ""));
    }

    /**
     * Prints a file's modification time three times, 30 seconds apart, to watch how lastModified
     * changes.
     */
    public static void main1(String[] args) throws InterruptedException
    {

        File file = new File("D://aa.txt");
        for (int i = 0; i < 3; i++)
        {
            System.out.println(file.lastModified());
            Thread.sleep(30000);
        }
    }

}
