/*
 * Describes one registration and converts it to and from JSON for the IVO interface. Its type
 * value marks a component, a flow, a support jar or a Java module, and it also holds a package
 * path, an executor id, a system flag and free string parameters. The four static strings are the
 * values used for type.
 */
package com.welrarix.gframe.vo;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册信息实体，包含多种注册信息。
 * <p>
 * 注册信息的type参数标识这是一个组件的注册信息还是流程的注册信息还是其它系统类型的注册信息。
 * 
 */
public class RegisterVO implements IVO {
	
    /**
     * 注册的类型，主要标示是组件还是流程
     */
	public static String component = "component";
	public static String flow = "flow";
	public static String supportJar = "supportJar";
	public static String moudle = "javaModular";
	
	private String type;
	private String passive;
	private String executor_id;
	private boolean isSystem=false;
	
	public boolean isSystem() {
		return isSystem;
	}

	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	private HashMap<String, String> para = new HashMap<String, String>();

    public void addPara(String key, String value) {
        para.put(key, value);
    }

    public String getPara(String key) {
        return para.get(key);
    }

    /**
     * Returns the live map, so changes made by the caller show up in the next toJson.
     */
    public HashMap<String, String> getParas(){
        return para;
    }
	
    /**
     * 注册内容包的路径。
     */
	private String pakcage_path;

	public String getPassive() {
		return passive;
	}

	public void setPassive(String passive) {
		this.passive = passive;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPakcage_path() {
		return pakcage_path;
	}

	public void setPakcage_path(String pakcage_path) {
		this.pakcage_path = pakcage_path;
	}

	public String getExecutor_id() {
        return executor_id;
    }

    public void setExecutor_id(String executor_id) {
        this.executor_id = executor_id;
    }

    /**
     * Parameters are nested under paras. Null fields are dropped by put rather than written as
     * JSON null.
     */
    @Override
	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("msgtype", this.getClass().getSimpleName());
		json.put("type", type);
		json.put("passive", passive);
		json.put("pakcage_path", pakcage_path);
		json.put("executor_id", executor_id);
		json.put("isSystem", isSystem);
		JSONObject para_json = new JSONObject();
        for(String key : para.keySet()){
            para_json.put(key, para.get(key));
        }
        json.put("paras", para_json);
		return json.toString();
	}

	@Override
	public void fromJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		// pakcage_path, type, passive and executor_id are mandatory and throw JSONException when
		// missing. isSystem and paras are read only when isNull is false, meaning the key exists
		// and is not JSON null.
		this.setPakcage_path(obj.getString("pakcage_path"));
		this.setType(obj.getString("type"));
		this.setPassive(obj.getString("passive"));
		this.setExecutor_id(obj.getString("executor_id"));
		if(!obj.isNull("isSystem"))
			this.setSystem(obj.getBoolean("isSystem"));
		if(!obj.isNull("paras")){
		    JSONObject para_json = obj.getJSONObject("paras");
	        for (@SuppressWarnings("unchecked")Iterator<String> it = para_json.keys();it.hasNext();) {
	            String key = it.next();
	            String value = para_json.getString(key);
	            // Entries are merged into the existing map rather than replacing it.
	            para.put(key, value);
	        }
		}
	}

}
