/* Stand-in for the maker's com.welrarix.gcp task type, which cannot be had: gframe only holds it by type and calls no member. */
package com.welrarix.gcp.vo.task;

public class SubTaskVO {
}
