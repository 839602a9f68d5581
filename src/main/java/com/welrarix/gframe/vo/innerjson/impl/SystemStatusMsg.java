/*
 * Message of type SystemStatus carrying one reading: two ints for a data type and a value, a key
 * id and a time string. They move through the content map that GMsg serialises, and the four key
 * constants are shared by both directions of that translation.
 */
package com.welrarix.gframe.vo.innerjson.impl;

import com.welrarix.gframe.vo.innerjson.GMsg;

import java.util.HashMap;
import java.util.Map;

/**
 * 系统状态消息
 *
 */
public class SystemStatusMsg extends GMsg {

    private static final String DATA_TYPE = "DATA_TYPE";
    private static final String DATA_VALUE = "DATA_VALUE";
    private static final String KEY_ID = "KEY_ID";
    private static final String DATA_TIME = "DATA_TIME";

    private int dataType;
    private int dataValue;
    private String keyId;
    private String dataTime;
    private static final long serialVersionUID = 176594117118750234L;

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getDataValue() {
        return dataValue;
    }

    public void setDataValue(int dataValue) {
        this.dataValue = dataValue;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getDataTime() {
        return dataTime;
    }

    public void setDataTime(String dataTime) {
        this.dataTime = dataTime;
    }

    public SystemStatusMsg() {
        super("SystemStatus");
    }

    /**
     * 内部方法，获取Content信息
     */
    @Override
    public Map<String, String> getContentMap() {
        Map<String, String> contentMap = new HashMap<String, String>();
        // The ints are written as decimal text and are never omitted; a null keyId or dataTime is
        // dropped later by the JSON layer.
        contentMap.put(DATA_TYPE, dataType + "");
        contentMap.put(DATA_VALUE, dataValue + "");
        contentMap.put(KEY_ID, keyId);
        contentMap.put(DATA_TIME, dataTime);
        return contentMap;
    }

    /**
     * 内部方法，设置Content信息
     */
    @Override
    public void setContentMap(Map<String, String> contentMap) {
        String dataTypeStr = contentMap.get(DATA_TYPE);
        // An absent or empty entry leaves the int at its current value, which is 0 for a new
        // message; non-numeric text makes Integer.valueOf throw NumberFormatException.
        if (dataTypeStr != null && !"".equals(dataTypeStr)) {
            this.dataType = Integer.valueOf(dataTypeStr);
        }
        String dataValueStr = contentMap.get(DATA_VALUE);
        if (dataValueStr != null && !"".equals(dataValueStr)) {
            this.dataValue = Integer.valueOf(dataValueStr);
        }
        // Strings are copied as found, so a missing key sets the field to null.
        this.keyId = contentMap.get(KEY_ID);
        this.dataTime = contentMap.get(DATA_TIME);
    }
}
