package com.welrarix.gframe.common.dc.vo.node;

import com.welrarix.gframe.common.dc.vo.BaseNodeDataVO;

/**
 * Data of the ZooKeeper node, its settings held in the base maps.
 */
public class ZookeeperDataVO extends BaseNodeDataVO {
}
