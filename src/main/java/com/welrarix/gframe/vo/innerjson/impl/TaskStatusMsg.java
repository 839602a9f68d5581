/*
 * Carries a task's status as a message and converts it to and from a flat string map.
 * getContentMap writes the fields under the key constants below, and setContentMap reads the same
 * keys back into the fields. Times use the instance's date pattern, the execute flag is stored as
 * "1" or "0", and the send time holds epoch milliseconds. The send time is taken when the object
 * is built, unless setContentMap replaces it.
 */
package com.welrarix.gframe.vo.innerjson.impl;

import com.welrarix.gframe.vo.innerjson.GMsg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class TaskStatusMsg extends GMsg {

  private static Log log = LogFactory.getFactory().getInstance(TaskStatusMsg.class);

  private static final long serialVersionUID = 1765941171187502584L;

  public static final Integer TASK_SUCCESS = 1;

  public static final Integer TASK_EXCEPTION = 0;

  public static final String FLOW_INSTANCE_ID = "FLOW_INSTANCE_ID";

  public static final String TASK_ID = "TASK_ID";

  public static final String TASK_START_TIME = "TASK_START_TIME";

  public static final String TASK_END_TIME = "TASK_END_TIME";

  public static final String TASK_STATUS = "TASK_STATUS";

  public static final String IS_EXECUTE = "IS_EXECUTE";

  public static final String ELEMENT_NAME = "ELEMENT_NAME";

  public static final String SEND_TIME = "SEND_TIME";

  /**
   * One pattern is used both to write and to parse the times, so they match on a round trip at
   * whole-second precision. For example, 12:00:00.750 is written as "12:00:00" and reads back
   * without the 750 ms.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  // 实例号
  private String flowInstanceId;

  // 任务ID
  private String taskId;

  // 任务开始时间
  private Date taskStartTime;

  // 任务结束时间
  private Date taskEndTime;

  // 任务状态
  private Integer taskStatus;

  // 是否执行
  private Boolean isExecute;

  // 元素名称
  private String elementName;

  // 发送时间
  private Long sendTime = System.currentTimeMillis();

  // 无参构造函数
  public TaskStatusMsg() {
    super("Process");
  }

  // get/set函数
  public String getTaskId() {
    return taskId;
  }

  public void setTaskId(String taskId) {
    this.taskId = taskId;
  }

  public Date getTaskStartTime() {
    return taskStartTime;
  }

  public void setTaskStartTime(Date taskStartTime) {
    this.taskStartTime = taskStartTime;
  }

  public Date getTaskEndTime() {
    return taskEndTime;
  }

  public void setTaskEndTime(Date taskEndTime) {
    this.taskEndTime = taskEndTime;
  }

  public Integer getTaskStatus() {
    return taskStatus;
  }

  public void setTaskStatus(Integer taskStatus) {
    this.taskStatus = taskStatus;
  }

  public String getFlowInstanceId() {
    return flowInstanceId;
  }

  public void setFlowInstanceId(String flowInstanceId) {
    this.flowInstanceId = flowInstanceId;
  }

  public Boolean getIsExecute() {
    return isExecute;
  }

  public void setIsExecute(Boolean isExecute) {
    this.isExecute = isExecute;
  }

  public String getElementName() {
    return elementName;
  }

  public void setElementName(String elementName) {
    this.elementName = elementName;
  }

  /**
   * There is no setter, so only construction or setContentMap sets this value.
   */
  public Long getSendTime() {
    return sendTime;
  }

  @Override
  public Map<String, String> getContentMap() {
    // Each call builds a new map, so changing the returned map does not change this message.
    Map<String, String> contentMap = new HashMap<String, String>();
    // The task id and the flow instance id are put even when null, so these keys are present with
    // null values.
    contentMap.put(TASK_ID, taskId);
    if (taskStartTime != null) {
      contentMap.put(TASK_START_TIME, dateFormat.format(taskStartTime));
    }
    if (taskEndTime != null) {
      contentMap.put(TASK_END_TIME, dateFormat.format(taskEndTime));
    }
    // Appending to an empty string gives the Integer as decimal text, so 1 becomes "1".
    contentMap.put(TASK_STATUS, "" + taskStatus);
    contentMap.put(FLOW_INSTANCE_ID, flowInstanceId);
    // A null flag leaves the key out, and setContentMap then keeps its current flag.
    if (isExecute != null) {
      if (isExecute.equals(Boolean.TRUE)) {
        contentMap.put(IS_EXECUTE, "1");
      } else {
        contentMap.put(IS_EXECUTE, "0");
      }
    }
    if (elementName != null) {
      contentMap.put(ELEMENT_NAME, elementName);
    }
    contentMap.put(SEND_TIME, "" + sendTime);
    return contentMap;
  }

  @Override
  public void setContentMap(Map<String, String> contentMap) {
    // Absent keys set these fields to null, replacing any earlier values.
    this.flowInstanceId = contentMap.get(FLOW_INSTANCE_ID);
    this.taskId = contentMap.get(TASK_ID);
    String taskStartTimeStr = contentMap.get(TASK_START_TIME);
    String taskEndTimeStr = contentMap.get(TASK_END_TIME);
    // Both parses share one try block, so a malformed start time also skips the end time. The
    // error is logged and the remaining fields are still read.
    try {
      if (taskStartTimeStr != null) {
        this.taskStartTime = dateFormat.parse(taskStartTimeStr);
      }
      if (taskEndTimeStr != null) {
        this.taskEndTime = dateFormat.parse(taskEndTimeStr);
      }
    } catch (ParseException e) {
      log.error(e);
    }
    String taskStatusStr = contentMap.get(TASK_STATUS);
    // A missing or empty status keeps the current taskStatus.
    if ((taskStatusStr != null) && (!taskStatusStr.equals(""))) {
      this.taskStatus = Integer.valueOf(taskStatusStr);
    }
    this.elementName = contentMap.get(ELEMENT_NAME);
    String isExecuteStr = contentMap.get(IS_EXECUTE);
    if (isExecuteStr != null) {
      // Any value other than "1", such as "0" or "true", gives FALSE.
      if (isExecuteStr.equalsIgnoreCase("1")) {
        this.isExecute = Boolean.TRUE;
      } else
        this.isExecute = Boolean.FALSE;
    }
    String sendTimeStr = contentMap.get(SEND_TIME);
    // SEND_TIME must be present and numeric, because Long.valueOf throws NumberFormatException on
    // null or non-numeric text.
    sendTime = Long.valueOf(sendTimeStr);
  }
}
