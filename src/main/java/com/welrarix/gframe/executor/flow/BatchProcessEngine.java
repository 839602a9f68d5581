/*
 * Runs a flow graph on the calling thread as a depth-first recursion from the start node. expand
 * runs a node, evaluates each outgoing connector's condition and recurses into the target,
 * recording 1 or -1 for each arrival in TargetCatche. A node with several incoming connectors
 * waits until every arrival is recorded, then runs if any of them is 1. Branches not taken are
 * still walked with a false flag so that these joins receive all their arrivals. fire clears the
 * arrival records after each run, while the connector lists per node stay cached across runs.
 */
package com.welrarix.gframe.executor.flow;

import com.welrarix.gframe.executor.listener.ConditionExpressionTriggeredEvent;
import com.welrarix.gframe.executor.listener.Connector;
import com.welrarix.gframe.executor.listener.FlowListener;
import com.welrarix.gframe.executor.listener.Node;
import com.welrarix.gframe.executor.listener.NodeCompletedEvent;
import com.welrarix.gframe.executor.listener.NodeGroup;
import com.welrarix.gframe.executor.listener.NodeTriggeredEvent;
import com.welrarix.gframe.executor.model.ComponentInitException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * 批量自动执行引擎
 * 
 */
public class BatchProcessEngine implements WorkFlowEngine {
    // 节点组
    private NodeGroup nodeGroup;
    // 当前任务上下文
    private FlowContext ctx;
    // 线程交换通道
    private TargetCatche tc = new TargetCatche();
    // 日志
    private Logger log = null;
    // 流程监听器
    private FlowListener listener;

    /**
     * The logger is taken from the context given here; a later setFlowContext changes ctx but not
     * the logger.
     */
    public BatchProcessEngine(FlowContext ctx) {
        this.ctx = ctx;
        this.log = ctx.getFlowTaskLogger();
    }

    public void setNodeGroup(NodeGroup nodeGroup) {
        this.nodeGroup = nodeGroup;
    }

    public void setFlowContext(FlowContext ctx) {
        this.ctx = ctx;
    }

    public void setFlowListener(FlowListener listener) {
        this.listener = listener;
    }

    // 默认配置参数
    private long timeout = 5555200000L;
    private String name = "";

    // 设置流通道的超时时间
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setName(String name) {
        this.name = name;
    }

    // 是否仅走正确路线
    private boolean onlyRoute = true;

    public void setOnlyRute(boolean onlyRoute) {
        this.onlyRoute = onlyRoute;
    }

    private boolean isReleaseDebugAll = false;

    /**
     * 激活引擎执行
     * 
     * @throws Exception
     */
    public void fire() throws Exception {
        try {
            expand(nodeGroup.getStartNode(), true);
        } catch (ComponentInitException e) {
            throw e;
        } catch (Exception e) {
            // Errors other than ComponentInitException are logged and swallowed after a 100 ms
            // pause, so fire returns normally; ComponentInitException goes to the caller.
            log.error("[" + name + "]" + "常驻批量元件组执行异常，准备进入下次循环", e);
            Thread.sleep(100);
            return;
        } finally {
            // Clearing after every run, including a failed one, keeps old results out of the next
            // run's join counts.
            tc.clear();
        }
    }

    /**
     * Connector lists for each node id are built on its first visit and never cleared, so they
     * keep the connectors seen at that time.
     */
    private Map<String, List<Connector>> beforeConnMap = new HashMap<String, List<Connector>>();
    private Map<String, List<Connector>> afterConnMap = new HashMap<String, List<Connector>>();

    /**
     * 流程expand代码实现
     * 
     * @param node
     * @param exeFlag
     * @throws Exception
     */
    private void expand(Node node, boolean exeFlag) throws Exception {
        // 获得节点连线
        String id = node.getId();
        // 当前节点后续连线
        List<Connector> afterConnList = afterConnMap.get(id);
        // 当前节点前序连线
        List<Connector> beforeConnList = beforeConnMap.get(id);
        if (afterConnList == null || beforeConnList == null) {
            afterConnList = new ArrayList<Connector>();
            beforeConnList = new ArrayList<Connector>();
            for (Connector conn : nodeGroup.getConnectors().values()) {
                if (conn.getSourceRef().equals(id)) {
                    afterConnList.add(conn);
                }
                if (conn.getTargetRef().equals(id)) {
                    beforeConnList.add(conn);
                }
            }
            afterConnMap.put(id, afterConnList);
            beforeConnMap.put(id, beforeConnList);
        }
        // An arrival that does not complete a join returns here; only the last arrival runs the
        // node and continues past it.
        if (beforeConnList.size() > 1) {
            // 前驱节点尚未全部到达时，等待其余前驱
            if (beforeConnList.size() != tc.getConnResCatche(id).size()) {
                return;
            }
        }

        // A node reached without success still runs if any recorded arrival is 1. For example, a
        // join with arrivals [-1, 1] whose last caller passed false still runs and passes true
        // onward.
        if (!exeFlag) {// 如果是分支没有到达的
            List<Integer> list = tc.getConnResCatche(id);
            for (Integer i : list) {
                if (i == 1) {// 如果前驱节点中有走通的，就把本节点置为运行
                    // 阻塞
                    if (node.isDebug()) {
                        synchronized (node) {
                            if (!isReleaseDebugAll) {
                                // Debug nodes block here with no time limit until notified, which
                                // halts the whole walk because it runs on one thread.
                                node.wait();
                            }
                        }
                    }
                    listener.beforeNodeTriggered(new NodeTriggeredEvent(ctx, node));
                    listener.afterNodeCompleted(new NodeCompletedEvent(ctx, node));
                    exeFlag = true;
                    break;
                }
            }
        } else {
            // 阻塞
            if (node.isDebug()) {
                synchronized (node) {
                    if (!isReleaseDebugAll) {
                        node.wait();
                    }
                }
            }
            listener.beforeNodeTriggered(new NodeTriggeredEvent(ctx, node));
            listener.afterNodeCompleted(new NodeCompletedEvent(ctx, node));
        }

        if (afterConnList.size() == 0) {// 没有后续节点，就代表最后一个节点执行完了
            return;
        }
        for (Connector conn : afterConnList) {
            Node n = nodeGroup.getNodes().get(conn.getTargetRef());
            // Connectors whose target id is not in the node map are ignored.
            if (n == null) {
                continue;
            }
            // 如果前置节点已经有告知此节点不可跑
            if (!exeFlag) {
                // Below a node that did not run, every target gets -1 and is walked with false, so
                // later joins still reach their arrival count.
                tc.put(n.getId(), -1);
                expand(n, false);
            } else {
                // An exception from the condition check propagates out of expand to fire.
                boolean res = listener.conditionExpressionTriggered(new ConditionExpressionTriggeredEvent(ctx, conn));
                tc.put(n.getId(), (res ? 1 : -1));
                if (res) {
                    expand(n, true);
                } else {
                    expand(n, false);
                }
            }
        }
    }

    /**
     * Holds arrival results for each target node id: 1 for a connector that passed and -1
     * otherwise.
     */
    class TargetCatche {
        private Map<String, List<Integer>> ccm = new HashMap<String, List<Integer>>();

        private void createCatche(String key) {
            if (ccm.get(key) == null) {
                List<Integer> list = new ArrayList<Integer>();
                ccm.put(key, list);
            }
        }

        public void put(String key, int res) {
            createCatche(key);
            ccm.get(key).add(res);
        }

        public List<Integer> getConnResCatche(String key) {
            createCatche(key);
            return ccm.get(key);
        }

        public void clear() {
            ccm.clear();
        }
    }

    /**
     * 停止引擎执行
     */
    public void stop() throws Exception {
    }

    /**
     * 单个调试节点的运行
     */
    public void releaseDebug(String nodeId) {
        // This only wakes a thread already waiting on the node; a call made before the node is
        // reached leaves no trace.
        Node node = nodeGroup.getNodes().get(nodeId);
        synchronized (node) {
            node.notifyAll();
        }
    }

    /**
     * 全部调试节点的运行
     */
    public void releaseDebugAll() {
        // Never reset, so every later debug pause of this engine, across runs, is skipped.
        isReleaseDebugAll = true;
        for (Node node : nodeGroup.getNodes().values()) {
            if (node.isDebug()) {
                synchronized (node) {
                    node.notifyAll();
                }
            }
        }
    }

}
