package com.welrarix.gframe.executor.listener;

/**
 * 流程的监听对象接口
 */
public interface FlowListener {
    /**
     * 流程启动事件
     * 流程开始前将触发该事件.
     *
     * @param event 事件对象
     * @throws Exception
     */
    void beforeProcessStarted(ProcessStartedEvent event) throws Exception;

    /**
     * 流程完成事件
     * 流程完成后将触发该事件.
     *
     * @param event 事件对象
     * @throws Exception
     */
    void afterProcessCompleted(ProcessCompletedEvent event) throws Exception;

    /**
     * 节点触发事件
     * 节点触发前将触发该事件.
     *
     * @param event 事件对象
     * @throws Exception
     */
    void beforeNodeTriggered(NodeTriggeredEvent event) throws Exception;

    /**
     * 节点完成事件
     * 节点完成后触发该事件.
     *
     * @param event 事件对象
     * @throws Exception
     */
    void afterNodeCompleted(NodeCompletedEvent event) throws Exception;

    /**
     * 条件表达式触发事件
     * 条件表达式触发后触发该事件.
     *
     * @param event 事件对象
     * @throws Exception
     */
    boolean conditionExpressionTriggered(ConditionExpressionTriggeredEvent event) throws Exception;
}
