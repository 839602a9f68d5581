/*
 * Holds the node data the node VOs inherit: two timestamp strings that the constructor fixes and
 * two string maps whose setters merge rather than replace.
 */
package com.welrarix.gframe.common.dc.vo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BaseNodeDataVO {
    /**
     * Static, so it is shared by this class and all subclasses: the first instance records its
     * time here and later ones reuse it as createNodeTime. Example: objects built at 10:00:00 and
     * then 10:05:00 both get createNodeTime 10:00:00, with mountNodeTime 10:00:00 and 10:05:00.
     */
    private static String startTime = null;
    private Map<String,String> cfgRoutine = new HashMap<String, String>();
    private Map<String,String> cfgAdvanced = new HashMap<String, String>();
    private String createNodeTime ;
    private String mountNodeTime ;

    public BaseNodeDataVO(){
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date tmpDate = new Date();
        String timeStr = dateformat.format(tmpDate);
        if (startTime == null){
            startTime = timeStr;
        }
        this.createNodeTime = startTime;
        this.mountNodeTime = timeStr;
    }
    public Map<String, String> getCfgRoutine() {
        return cfgRoutine;
    }

    /**
     * Merges into the current map: keys missing from the argument stay, and matching keys take the
     * new value, the same as setCfgAdvanced.
     */
    public void setCfgRoutine(Map<String, String> cfgRoutine) {
        this.cfgRoutine.putAll(cfgRoutine);
    }
    public void addCfgRoutine(String key,String value){
        this.cfgRoutine.put(key,value);
    }

    public Map<String, String> getCfgAdvanced() {
        return cfgAdvanced;
    }

    public void setCfgAdvanced(Map<String, String> cfgAdvanced) {
        this.cfgAdvanced.putAll(cfgAdvanced);
    }

    public void addCfgAdvanced(String key,String value){
        this.cfgAdvanced.put(key,value);
    }

    public String getCreateNodeTime() {
        return createNodeTime;
    }

    public void setCreateNodeTime(String createNodeTime) {
        this.createNodeTime = createNodeTime;
    }

    public String getMountNodeTime() {
        return mountNodeTime;
    }

    public void setMountNodeTime(String mountNodeTime) {
        this.mountNodeTime = mountNodeTime;
    }
}
