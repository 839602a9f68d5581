/*
 * Base for request handlers that run on their own thread. setJsonObject must be called before run.
 * run reads flow_id, flow_ins_id and task_id from the JSON into fields for subclasses, then hands
 * the same object to process. Any exception, including a missing key, is printed and ends the run.
 */
package com.welrarix.gframe.executor.process.interactive;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * <strong>Title:</strong> Request.java<br>
 * <strong>Description: 请求处理基础类</strong> <br>
 * 解析请求中的流程标识后交由子类处理
 */
public abstract class Request implements Runnable {
    private static Log log = LogFactory.getFactory().getInstance(Request.class);
    protected String flow_id;
    protected String flow_ins_id;
    protected String task_id;
    private JSONObject jsonObject;

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    private void parseJson(JSONObject json) throws Exception {
        // getString throws if the key is absent, so process is never reached for a request without
        // all three ids.
        flow_id = json.getString("flow_id");
        flow_ins_id = json.getString("flow_ins_id");
        task_id = json.getString("task_id");
        log.debug("请求：flow_id[" + flow_id + "],flow_ins_id[" + flow_ins_id + "],task_id[" + task_id + "]");
        this.process(json);
    }

    public abstract void process(JSONObject json) throws Exception;

    @Override
    public void run() {
        try {
            parseJson(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
