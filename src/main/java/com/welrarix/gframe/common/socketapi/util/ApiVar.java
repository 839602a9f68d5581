/*
 * String keys for an API message (URL, result type, body) and the two result-type values, success
 * and failed.
 */
package com.welrarix.gframe.common.socketapi.util;

public class ApiVar {
    public static final String API_URL = "apiUrl";
    public static final String RESULT_TYPE = "apiResultType";
    public static final String BODY = "body";

    public static final String RESULT_TYPE_SUC = "success";//成功
    public static final String RESULT_TYPE_FAIL = "failed";//失败
}
