package com.welrarix.gframe.common.dc.vo.node;

/**
 * Data of a controller node registered in ZooKeeper.
 */
public class ControllerDataVO extends ServerNodeDataVO {
}
