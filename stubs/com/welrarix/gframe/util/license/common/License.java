/* Stand-in for the licence library's payload type, which cannot be had: a licence class marks itself with it. */
package com.welrarix.gframe.util.license.common;

public interface License {
}
