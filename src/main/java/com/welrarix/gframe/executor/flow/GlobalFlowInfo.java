/*
 * Keeps process-wide lookup tables in static maps: node config paths, node names and static
 * components, each keyed by node id. Every method is synchronized on the class, so calls to them
 * do not interleave. addStaticComponent fills the name and static-component tables together,
 * config paths are stored separately, and clearAll empties all three.
 */
package com.welrarix.gframe.executor.flow;

import com.welrarix.gframe.executor.model.ComponentProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 用来记录所有流程的基本信息，静态内存操作，跟存储基本没什么关系
 * 
 */
public class GlobalFlowInfo
{

  private static Map<String, String> nodeConfigPathMap = new HashMap<String, String>();// 算子id:算子组件配置文件路径

  private static Map<String, String> idToNameMap = new HashMap<String, String>();// 算子id:算子组件名称

  private static Map<String, ComponentProxy> staticNodeMap = new HashMap<String, ComponentProxy>();// 算子id:静态算子组件

  public static synchronized void clearAll()
  {
    nodeConfigPathMap.clear();
    idToNameMap.clear();
    staticNodeMap.clear();
  }

  public static synchronized void putNodeConfigPathMap(String nodeId, String path)
  {
    nodeConfigPathMap.put(nodeId, path);
  }

  public static synchronized String getNodeConfigPath(String nodeId)
  {
    return nodeConfigPathMap.get(nodeId);
  }

  public static synchronized void putAllNodeConfigPathMap(Map<String, String> map)
  {
    nodeConfigPathMap.putAll(map);
  }

  public static synchronized Set<String> getNodeIds()
  {
    // Returns the live key view of the static map, not a copy, so it reflects later additions and
    // clearAll, and iterating it happens outside the class lock.
    return staticNodeMap.keySet();
  }

  /**
   * 获得算子id对应的名字
   */
  public static synchronized String getNodeNameFromNodeId(String nodeId)
  {
    return idToNameMap.get(nodeId);
  }

  public static synchronized void addStaticComponent(ComponentProxy com, String nodeName)
  {
    staticNodeMap.put(com.getId(), com);
    idToNameMap.put(com.getId(), nodeName);
  }

  public static synchronized ComponentProxy getStaticComponent(String id)
  {
    return staticNodeMap.get(id);
  }
}
