/*
 * Seven boxed Integer constants, numbered 1001 to 1007, shared as error codes that callers can
 * compare or report; the class holds no state or behaviour beyond these values.
 */
package com.welrarix.gframe.vo.exceptions;

import java.io.Serializable;

public class ErrorCode implements Serializable {

    private static final long serialVersionUID = 3509629924073225917L;
    public static final Integer WEB_INFORMATION=1001;
    public static final Integer WEB_DATA_BLANK=1002;
    public static final Integer WEB_USER_OR_PWD_INCORRECT=1003;
    public static final Integer WEB_ILLEGAL_TOKEN=1004;
    public static final Integer WEB_ILLEGAL_PARAM=1005;
    public static final Integer WEB_API_ERROR=1006;
    public static final Integer WEB_ZOOKEEPER_INIT_ERROR=1007;
}
