/*
 * Adds no members to BaseNodeDataVO; it only gives this node kind its own type.
 */
package com.welrarix.gframe.common.dc.vo.node;

import com.welrarix.gframe.common.dc.vo.BaseNodeDataVO;

public class ExtendDataVO extends BaseNodeDataVO{
}
