package com.welrarix.gframe.executor.flow;

import com.welrarix.gframe.executor.data.FrmDataObj;
import com.welrarix.gframe.executor.data.Result;
import com.welrarix.gframe.executor.model.Component;
import com.welrarix.gframe.executor.process.TaskRunnable;
import com.welrarix.gframe.vo.PolicyVO;
import com.welrarix.gframe.vo.innerjson.GMsg;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 流程上下文接口
 * 
 */
public interface Context {
  /**
   * 获取流程id
   * 
   * @return
   */
  public String getFlowID();

  /**
   * 获取流程实例id
   * 
   * @return
   */
  public String getFlowInstanceID();

  /**
   * 获取任务id
   * 
   * @return
   */
  public String getTaskID();

  /**
   * 根据component实例获取id
   * 
   * @return
   */
  public String getCurrentNodeID(Component com);

  /**
   * 获取配置属性信息
   * 
   * @return
   */
  public String getProperty(String key);

  /**
   * 获取流程参数
   * 
   * @return
   */
  public Map<String, String> getFlowParas();

  /**
   * 组件上报状态信息
   * 
   * @param com
   * @param status
   */
  public void reporStatus(Component com, String status);

  /**
   * 组件上报调试信息
   * 
   * @param com
   * @param debugInfo
   */
  public void debugInfo(Component com, String debugInfo);

  /**
   * 根据数据对象名称获取数据对象路径
   * 
   * @param frmDataObjName
   * @return
   */
  public FrmDataObj getFrmDataObj(String frmDataObjName);

  /**
   * 获取当前组件实例的目录
   * 
   * @param com
   * @return
   */
  public String getCurrentDirPath(Component com);

  /**
   * 获取当前组件实例目录中的配置文件
   * 
   * @param com, filename
   * @return
   */
  public File getConfigFile(Component com, String filename);

  /**
   * 获取组件(直接输入连接)实例的输入数据对象路径列表
   * 
   * @param com
   * @retrun
   */
  public List<FrmDataObj> getDirectInputList(Component com);

  /**
   * 根据组件实例获取该组件的日志打印器
   * 
   * @param com
   * @return
   */
  public Logger getLogger(Component com);

  /**
   * 根据component对象获取组件实例化的名称
   * 
   * @return
   */
  public String getCurrentNodeName(Component com);

  /**
   * 根据component对象获取组件实例化的对象名称
   * 
   * @return
   */
  public String getCurrentNodeObjectName(Component com);

  /**
   * 获取组件类别（批量或者常驻）
   * 
   * @param com
   * @return
   */
  public String getCurrentNodeType(Component com);

  /**
   * 获取并检查数据对象输入列表
   * 
   * @param com
   * @param inputNum 元件需要输入的数据对象个数
   * @param isMustHas 是否检查大于inputNum
   * @return
   */
  public List<FrmDataObj> getChannlInputList(Component com, int inputNum, boolean isMustHas);

  /**
   * 根据组件实例获取该组件指定数量通道输入数据对象路径列表
   * 
   * @param com
   * @param wantNumber
   * @return
   */
  public List<FrmDataObj> getChannlInputList(Component com, int wantNumber);

  /**
   * 向其他的程序流程发送消息，或者输出文件到某一个路径下
   * 
   * @param target
   * @param message
   */
  public void sendMessage(String target, String message);

  /**
   * 发送统一格式的消息到系统的指定子系统模块
   * 
   * @param msg
   */
  public void sendMessage(GMsg msg);

  /**
   * 检查在上下文环境中数据池剩余量是否大于等于指定大小
   * 
   * @param com 元件实例
   * @param size 预设大小
   * @return true 大于等于预设大小 false 小于预设大小
   */
  public boolean hasEnoughMem(Component com, long size);

  /**
   * 获取流程实例节点路径根路径
   * 
   * @param com 元件实例
   * @return
   */
  public String getFlowNodePath(Component com);

  /**
   * 判断是否为常驻流程服务
   * 
   * @return
   */
  public boolean isTempDaemon();

  /**
   * 暂时停止流程实例
   * 
   * @param com 元件实例
   * @param sleep 等待时间
   */
  public void stopTempDaemonFlow(Component com, long sleep);

  /**
   * 获取本机IP
   * 
   * @return
   */
  public String getMyIP();

  /**
   * 执行子流程调度
   * 
   * @param executor_id 执行器ID
   * @param flow_id 流程ID
   * @param flow_ins_id 实例ID
   * @param policy 执行策略
   * @param com 元件
   * @param fatherTask 当前父任务执行线程
   */
  public void setSubTaskVO(String executor_id, String flow_id, String flow_ins_id, PolicyVO policy, Component com,
          TaskRunnable fatherTask);

  /**
   * 同步执行子流程调度
   * 
   * @param executor_id 执行器id
   * @param flow_id 流程id
   * @param flow_ins_id 流程实例id
   * @param policy 执行策略
   * @param com 元件
   * @param fatherTask 当前父任务执行线程
   * @return 执行结果
   */
  public Result setSubTaskVOSync(String executor_id, String flow_id, String flow_ins_id, PolicyVO policy, Component com,
          TaskRunnable fatherTask);

  /**
   * 向上下文中设置调试结果
   * 
   * @param result 调试结果
   */
  public void setResult(String result);

}
