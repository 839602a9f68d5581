/*
 * Holds executor node data: the inherited timestamps and maps plus float_ip_list, a single string
 * stored and returned unchanged.
 */
package com.welrarix.gframe.common.dc.vo.node;

import com.welrarix.gframe.common.dc.vo.BaseNodeDataVO;

public class ExecutorBaseDataVO extends BaseNodeDataVO {
    private String float_ip_list;

    public String getFloat_ip_list() {
        return float_ip_list;
    }

    public void setFloat_ip_list(String float_ip_list) {
        this.float_ip_list = float_ip_list;
    }
}
