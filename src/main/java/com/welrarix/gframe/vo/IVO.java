package com.welrarix.gframe.vo;

import org.json.JSONException;

public interface IVO {
	
	/**
	 * Each implementation writes a "msgtype" field set to its own simple class name.
	 */
	String toJson() throws JSONException;
	
	/**
	 * Reads the fields back into this instance; missing keys throw JSONException.
	 */
	void fromJson(String json) throws JSONException;
}
