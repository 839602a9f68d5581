/*
 * Converts objects to and from JSON text with fastjson and carries that text as UTF-8 bytes:
 * getByte serialises through getJsonStr and then encodes, and createVOByByte decodes and then
 * parses through createVOByJson.
 */
package com.welrarix.gframe.common.dc.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JsonByteUtil {
    private final static Log log = LogFactory.getFactory().getInstance(JsonByteUtil.class);

    public static String getJsonStr(Object target){
        return JSON.toJSONString(target);
    }

    public static Object createVOByJson(String json,Class<?> targetClass){
        return JSONObject.parseObject(json,targetClass);
    }

    public static byte[] getByte(Object target){
        String str = getJsonStr(target);
        byte[] tmpByte = null;
        try {
            // Every Java platform must support UTF-8, so this catch should not fire; if it did,
            // the error is only logged and the method returns null.
            tmpByte = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            log.error(e);
        }
        return tmpByte;
    }

    // fastJson 解析方法
    public static Object createVOByByte(byte[] byteInfo,Class<?> targetClass){
        String JsonStr = null;
        try {
            JsonStr = new String(byteInfo,"utf-8");
        } catch (UnsupportedEncodingException e) {
            log.error(e);
        }
        return createVOByJson(JsonStr,targetClass);
    }
}
