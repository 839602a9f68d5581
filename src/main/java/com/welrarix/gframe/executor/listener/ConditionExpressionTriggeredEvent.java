/*
 * Bundles the flow context with the connector whose condition expression fired, for delivery to
 * FlowListener.conditionExpressionTriggered, which returns a boolean.
 */
package com.welrarix.gframe.executor.listener;

import com.welrarix.gframe.executor.flow.FlowContext;

/**
 * 流程中的条件表达式触发事件对象
 */
public class ConditionExpressionTriggeredEvent implements FlowEvent {
    private FlowContext ctx;
    private Connector conn;

    /**
     * Stores both references as given; nothing here checks for null or reassigns them later.
     */
    public ConditionExpressionTriggeredEvent(FlowContext ctx, Connector conn) {
        this.ctx = ctx;
        this.conn = conn;
    }

    /*
     * 流程上下文对象
     */
    public FlowContext getFlowContext() {
        return ctx;
    }

    /*
     * 条件表达式对象
     */
    public Connector getConnector() {
        return conn;
    }
}
