/*
 * Wraps a node map and a connector map as a flow. startProcess builds a NodeGroup from them,
 * picking the start and end nodes by type, and runs a BatchProcessConcurrentEngine on a new thread
 * named after the flow, so startProcess returns at once. setNodes, setConnectors and
 * addEventListener must be called before startProcess. The stop and debug-release calls need the
 * engine that startProcess creates.
 */
package com.welrarix.gframe.executor.flow;

import com.welrarix.gframe.executor.listener.Connector;
import com.welrarix.gframe.executor.listener.FlowListener;
import com.welrarix.gframe.executor.listener.Node;
import com.welrarix.gframe.executor.listener.NodeGroup;

import java.util.Map;

/**
 * @端口类
 * @类名称 CommonWorkFlow
 * @类描述 流程类
 * 
 */

public class CommonWorkFlow implements WorkFlow {
  // 节点列表
  private Map<String, Node> nodes;

  // 节点连接
  private Map<String, Connector> connectors;

  // 流程监听器
  private FlowListener listener;

  private long timeout = 1000 * 60;// 默认60秒

  private WorkFlowEngine engine;

  private String name;

  /**
   * One context per instance, shared with the engine and cleared by stopProcess.
   */
  private FlowContext ctx = new FlowContext();

  public void addEventListener(FlowListener listener) {
    this.listener = listener;

  }

  public void startProcess() {
    // 流程引擎
    NodeGroup nodeGroup = new NodeGroup();
    // If several nodes have the start or end type, the last one in map iteration order is kept.
    for (Node node : nodes.values()) {
      if (node.getType().equals("start")) {
        nodeGroup.setStartNode(node);
      } else if (node.getType().equals("end")) {
        nodeGroup.setEndNode(node);
      }
    }
    nodeGroup.setConnectors(connectors);
    nodeGroup.setNodes(nodes);
    engine = new BatchProcessConcurrentEngine();
    ((BatchProcessConcurrentEngine) engine).setNodeGroup(nodeGroup);
    ((BatchProcessConcurrentEngine) engine).setFlowListener(listener);
    ((BatchProcessConcurrentEngine) engine).setFlowContext(ctx);
    ((BatchProcessConcurrentEngine) engine).setTimeout(timeout);
    ((BatchProcessConcurrentEngine) engine).setName(name);
    Thread t = new Thread(new Runnable() {
      public void run() {
        try {
          engine.fire();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
    t.setName(name);
    t.start();
  }

  public void stopProcess() {
    try {
      engine.stop();
      // The context is cleared only after the engine accepts the stop; if stop throws, the
      // exception is printed and the context is kept.
      ctx.clear();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void releaseDebug(String nodeId) {
    engine.releaseDebug(nodeId);
  }

  @Override
  public void releaseDebugAll() {
    engine.releaseDebugAll();
  }

  public Map<String, Node> getNodes() {
    return nodes;
  }

  public void setNodes(Map<String, Node> nodes) {
    this.nodes = nodes;
  }

  public Map<String, Connector> getConnectors() {
    return connectors;
  }

  public void setConnectors(Map<String, Connector> connectors) {
    this.connectors = connectors;

  }

  @Override
  public void setTimeOut(long timeout) {
    this.timeout = timeout;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  public FlowContext getCtx() {
    return ctx;
  }

}
