/*
 * Pairs the flow context with a finished node for FlowListener.afterNodeCompleted, which reads
 * both back through the getters.
 */
package com.welrarix.gframe.executor.listener;

import com.welrarix.gframe.executor.flow.FlowContext;

/**
 * 流程节点完成事件对象
 */
public class NodeCompletedEvent implements FlowEvent {
    private FlowContext ctx;
    private Node node;

    /**
     * Null arguments are stored and returned unchanged.
     */
    public NodeCompletedEvent(FlowContext ctx, Node node) {
        this.ctx = ctx;
        this.node = node;
    }

    /*
     * 流程上下文对象
     */
    public FlowContext getFlowContext() {
        return ctx;
    }

    /*
     * 流程节点对象
     */
    public Node getNode() {
        return node;
    }
}
