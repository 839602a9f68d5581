package com.welrarix.gframe.executor.listener;

/**
 * 流程的事件对象接口
 */
public interface FlowEvent {
}
