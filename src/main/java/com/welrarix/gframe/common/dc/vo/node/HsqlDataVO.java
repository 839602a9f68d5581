package com.welrarix.gframe.common.dc.vo.node;

import com.welrarix.gframe.common.dc.vo.BaseNodeDataVO;

/**
 * Data of the HSQL node, its settings held in the base maps.
 */
public class HsqlDataVO extends BaseNodeDataVO {
}
