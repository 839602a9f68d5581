/*
 * Describes a finished process for FlowListener.afterProcessCompleted: the flow context, the
 * process name and an optional period type, all set once by one of two constructors.
 */
package com.welrarix.gframe.executor.listener;

import com.welrarix.gframe.executor.flow.FlowContext;

/**
 * 流程结束事件对象
 */
public class ProcessCompletedEvent implements FlowEvent {
    private FlowContext ctx;
    private String processName;
    /**
     * Stays -1 unless the three-argument constructor sets it, so an event built as new
     * ProcessCompletedEvent(ctx, name) returns -1 from getPeriodType.
     */
    private int periodType = -1;

    public ProcessCompletedEvent(FlowContext ctx,
                                 String processName) {
        this.ctx = ctx;
        this.processName = processName;
    }

    public ProcessCompletedEvent(FlowContext ctx,
                                 String processName,
                                 int periodType) {
        this.ctx = ctx;
        this.processName = processName;
        this.periodType = periodType;
    }

    /*
     * 流程上下文对象
     */
    public FlowContext getFlowContext() {
        return ctx;
    }

    /*
     * 流程的名字
     */
    public String getProcessName() {
        return processName;
    }

    /*
     * 流程的周期类型
     */
    public int getPeriodType() {
        return periodType;
    }
}
