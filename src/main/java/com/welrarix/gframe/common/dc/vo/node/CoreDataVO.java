/*
 * Holds core node data on top of the timestamps and maps of BaseNodeDataVO: ftp* settings with a
 * user name and password, a group of base* settings, several path strings, a gcache host and port,
 * and controllerPercent. Apart from getBaseMaxConnectionNum, every accessor just reads or writes
 * its field. Ports and counts stay strings, and nothing here parses or checks them.
 */
package com.welrarix.gframe.common.dc.vo.node;

import com.welrarix.gframe.common.dc.vo.BaseNodeDataVO;

public class CoreDataVO extends BaseNodeDataVO {
    private String ftpIP;
    private String ftpPort;
    private String ftpType;
    private String userName;
    private String passWord;
    private String elementPath;
    private String processPath;
    private String supportJarPath;//通信模块路径支持包
    private String modulePath;//扩展模块的配置目录
    /**
     * The base* fields form one group of URL, driver, user, password and connection limit; only
     * the limit gets a default, and that happens in its getter.
     */
    private String baseUrl;
    private String baseDriver;
    private String baseUser;
    private String basePassword;
    private String baseMaxConnectionNum;
    /**
     * A boxed Float, so it stays null until set rather than defaulting to 0.
     */
    private Float controllerPercent;
    private String desc;
    private String webPath;
    /**
     * Host and port for gcache, kept as separate strings and null until set.
     */
    private String gcacheIp;
    private String gcachePort;

    public String getWebPath() {
        return webPath;
    }

    public void setWebPath(String webPath) {
        this.webPath = webPath;
    }

    public String getFtpIP() {
        return ftpIP;
    }

    public void setFtpIP(String ftpIP) {
        this.ftpIP = ftpIP;
    }

    public String getFtpPort() {
        return ftpPort;
    }

    public void setFtpPort(String ftpPort) {
        this.ftpPort = ftpPort;
    }

    public String getFtpType() {
        return ftpType;
    }

    public void setFtpType(String ftpType) {
        this.ftpType = ftpType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public String getElementPath() {
        return elementPath;
    }

    public void setElementPath(String elementPath) {
        this.elementPath = elementPath;
    }

    public String getProcessPath() {
        return processPath;
    }

    public void setProcessPath(String processPath) {
        this.processPath = processPath;
    }

    public Float getControllerPercent() {
        return controllerPercent;
    }

    public void setControllerPercent(Float controllerPercent) {
        this.controllerPercent = controllerPercent;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseDriver() {
        return baseDriver;
    }

    public void setBaseDriver(String baseDriver) {
        this.baseDriver = baseDriver;
    }

    public String getBaseUser() {
        return baseUser;
    }

    public void setBaseUser(String baseUser) {
        this.baseUser = baseUser;
    }

    public String getBasePassword() {
        return basePassword;
    }

    public void setBasePassword(String basePassword) {
        this.basePassword = basePassword;
    }

    public String getBaseMaxConnectionNum() {
        // Null and empty both count as unset: either is replaced by "100" and stored, so this
        // getter changes the object. Example: after setBaseMaxConnectionNum(""), the first get
        // returns "100" and the field now holds "100"; a value such as "abc" is returned
        // unchanged.
        if (baseMaxConnectionNum == null ||"".equals(baseMaxConnectionNum)) {
            baseMaxConnectionNum = "100";
        }
        return baseMaxConnectionNum;
    }

    /**
     * Accepts any string, including null or empty, which the getter later turns into "100".
     */
    public void setBaseMaxConnectionNum(String baseMaxConnectionNum) {
        this.baseMaxConnectionNum = baseMaxConnectionNum;
    }

    public String getSupportJarPath() {
        return supportJarPath;
    }

    public void setSupportJarPath(String supportJarPath) {
        this.supportJarPath = supportJarPath;
    }

    public String getModulePath() {
        return modulePath;
    }

    public void setModulePath(String modulePath) {
        this.modulePath = modulePath;
    }

    public String getGcacheIp() {
        return gcacheIp;
    }

    public void setGcacheIp(String gcacheIp) {
        this.gcacheIp = gcacheIp;
    }

    public String getGcachePort() {
        return gcachePort;
    }

    public void setGcachePort(String gcachePort) {
        this.gcachePort = gcachePort;
    }
}
