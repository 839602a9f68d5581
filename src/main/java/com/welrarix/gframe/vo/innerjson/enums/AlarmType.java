package com.welrarix.gframe.vo.innerjson.enums;

/**
 * 告警类型枚举
 *
 */
public class AlarmType {

    /**
     * 延迟告警
     */
    public static final Integer DELAY = 1;

    /**
     * 无告警
     */
    public static final Integer NO_ALARM = 2;

    /**
     * 断链告警
     */
    public static final Integer DISCONNECT = 3;
    /**
     * 下发失败告警
     */
    public static final Integer FACTORY_ERROR = 4;
    /**
     * 漏告警
     */
    public static final Integer MISS_ALARM = 5;
    /**
     * 采集失败告警
     */
    public static final Integer COLLECT_ERROR = 6;
    /**
     * 发送失败告警
     */
    public static final Integer SEND_ERROR = 7;
    /**
     * 自动/人工 切换告警
     */
    public static final Integer SWITCH_ERROR = 8;

    /**
     * 执行器下线告警
     */
    public static final Integer EXECUTOR_DOWN = 9;

}
