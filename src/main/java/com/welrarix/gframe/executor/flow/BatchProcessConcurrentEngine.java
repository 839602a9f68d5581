/*
 * Runs a flow graph in parallel, starting one thread for each node activation and joining at nodes
 * that have several incoming connectors. fire starts the start node, then blocks on the flag
 * monitor until an end-type node notifies it or the timeout passes. Each node thread may first
 * pause on its own monitor for debugging, then fires the listener events. nextStep then evaluates
 * each outgoing connector, records the result in TargetCatche under the target and calls
 * currentStep, which starts the target once all its incoming results are in. Failures still travel
 * on as false results, so joins complete and end nodes are reached.
 */
package com.welrarix.gframe.executor.flow;

import com.welrarix.gframe.executor.listener.ConditionExpressionTriggeredEvent;
import com.welrarix.gframe.executor.listener.Connector;
import com.welrarix.gframe.executor.listener.FlowListener;
import com.welrarix.gframe.executor.listener.Node;
import com.welrarix.gframe.executor.listener.NodeCompletedEvent;
import com.welrarix.gframe.executor.listener.NodeGroup;
import com.welrarix.gframe.executor.listener.NodeTriggeredEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * @类名称 BatchProcessConcurrentEngine
 * @类描述 并行版本的流程引擎
 * 
 */
public class BatchProcessConcurrentEngine implements WorkFlowEngine {
	protected Log log = LogFactory.getFactory().getInstance(this.getClass());
	// 节点组
	private NodeGroup nodeGroup;
	// 当前任务上下文
	private FlowContext ctx;
	// 线程交换通道
	private TargetCatche tc = new TargetCatche();
	// 流程监听器
	private FlowListener listener;

	public void setTargetCatche(TargetCatche tc) {
		this.tc = tc;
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
	private long timeout = 1000 * 60;// 默认1分钟
	private String name;

	// 设置流通道的超时时间
	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void setName(String name) {
		this.name = name;
	}

	private boolean isStop = false;

	private boolean isReleaseDebugAll = false;

	/**
	 * Shared monitor between fire and the thread of an end-type node; the array only serves as a
	 * lock object.
	 */
	private String[] flag = { "false" };

	/**
	 * 激活引擎执行
	 * 
	 * @throws Exception
	 */
	public void fire() throws Exception {
		// 获取开始节点
		Node node = nodeGroup.getStartNode();
		// 当前步骤
		long time = System.currentTimeMillis();
		currentStep(node);
		synchronized (flag) {
			// A negative timeout waits with no limit and never marks a timeout.
			if (timeout < 0) {
				flag.wait();
			} else {
				flag.wait(timeout);
			}
		}
		// Timeout is judged by elapsed time: with the default of 60000 ms, waking after 60000 ms
		// or more sets status -2.
		if ((System.currentTimeMillis() - time) >= timeout && timeout >= 0) {
			ctx.put("_flow_exe_status", "-2");
			log.info("流程超时退出");
		} else {
			log.info("流程正常退出");
		}
	}

	/**
	 * 停止引擎执行
	 */
	public void stop() throws Exception {
		isStop = true;
		releaseDebugAll();
	}

	/**
	 * 单个调试节点的运行
	 */
	public void releaseDebug(String nodeId) {
		Node node = nodeGroup.getNodes().get(nodeId);
		synchronized (node) {
			node.notifyAll();
		}
	}

	/**
	 * 全部调试节点的运行
	 */
	public void releaseDebugAll() {
		// This flag is never reset, so every later debug pause in this engine is skipped.
		isReleaseDebugAll = true;
		for (Node node : nodeGroup.getNodes().values()) {
			if (node.isDebug()) {
				synchronized (node) {
					node.notifyAll();
				}
			}
		}
	}

	/**
	 * 触发节点
	 * 
	 * @param node
	 * @param isSucess
	 */
	private void statrNode(final Node node, boolean isSucess) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// 阻塞
					if (node.isDebug()) {
						synchronized (node) {
							// Because the flag is checked while holding the node's monitor, a
							// releaseDebugAll call is either seen here or its notifyAll arrives
							// after the wait has begun.
							if (!isReleaseDebugAll) {
								if ("end".equals(node.getId())) {
									// 10分钟
									node.wait(1000 * 60 * 10);
								} else {
									node.wait();
								}
							}
						}
					}
					boolean sucess = isSucess;
					// 流程未停止时执行节点
					if (!isStop) {
						// 前驱均成功时才执行
						if (isSucess) {
							try {
								listener.beforeNodeTriggered(new NodeTriggeredEvent(ctx, node));
								listener.afterNodeCompleted(new NodeCompletedEvent(ctx, node));
							} catch (Exception e) {
								log.error("元件[" + node.getId() + ":" + node.getName() + "]执行报错", e);
								// A failure records status -1 and the message, and passes false
								// downstream so successors are not run.
								ctx.put("_flow_exe_status", "-1");
								ctx.put("_flow_exe_exception_msg", e.getMessage());
								sucess = false;
							}
						}
					}
					// The node type, not its id, marks the end; this thread wakes fire instead of
					// following connectors.
					if (node.getType().equals("end")) {// 代表结束节点
						synchronized (flag) {
							flag.notifyAll();
						}
					} else {
						nextStep(node, sucess);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.setName(node.getName() + "#" + node.getId());
		t.start();
	}

	/**
	 * 触发下一个节点
	 * 
	 * @param node
	 * @param isSucess
	 */
	private void nextStep(Node node, boolean isSucess) {
		// 获得节点连线
		String id = node.getId();
		// 当前节点后续连线
		List<Connector> afterConnList = new ArrayList<Connector>();

		for (Connector conn : nodeGroup.getConnectors().values()) {
			if (conn.getSourceRef().equals(id)) {
				afterConnList.add(conn);
			}
		}
		// 触发元件
		for (Connector conn : afterConnList) {
			boolean res = isSucess;
			if (isSucess) {// 如果当前节点正常，则判断线上的表达式
				try {
					// If the condition throws, the exception is printed and the connector keeps
					// the incoming success value.
					res = listener.conditionExpressionTriggered(new ConditionExpressionTriggeredEvent(ctx, conn));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Node n = nodeGroup.getNodes().get(conn.getTargetRef());
			// Recording the result and checking the join under one lock on tc means that among
			// concurrent arrivals only the one that completes the count starts the node.
			synchronized (tc) {
				tc.putC(n.getId(), res);
				currentStep(n);
			}
		}
	}

	/**
	 * 当前步骤
	 * 
	 * @param node
	 */
	public void currentStep(Node node) {
		// 获得节点连线
		String id = node.getId();
		// 当前节点后续连线
		List<Connector> afterConnList = new ArrayList<Connector>();
		// 当前节点前序连线
		List<Connector> beforeConnList = new ArrayList<Connector>();
		for (Connector conn : nodeGroup.getConnectors().values()) {
			if (conn.getSourceRef().equals(id)) {
				afterConnList.add(conn);
			}
			if (conn.getTargetRef().equals(id)) {
				beforeConnList.add(conn);
			}
		}
		// 如果当前节点有多个前驱节点，则等全部到达后再触发，其余情况直接触发节点
		if (beforeConnList.size() > 1) {
			// Join example: with three incoming connectors, the first two arrivals see 1 and 2
			// results and do nothing. The third sees 3 and starts the node, which succeeds only if
			// all three results are true.
			if (beforeConnList.size() == tc.getConnResCatche(id).size()) {
				boolean sucess = true;
				for (Boolean b : tc.getConnResCatche(id)) {
					if (!b) {
						sucess = false;
						break;
					}
				}
				statrNode(node, sucess);
			}
		} else {
			// With one or no predecessor the node starts at once; the start node has no recorded
			// results, so it gets true.
			boolean sucess = true;
			for (Boolean b : tc.getConnResCatche(id)) {
				if (!b) {
					sucess = false;
					break;
				}
			}
			statrNode(node, sucess);
		}
	}

	/**
	 * Holds, for each target node id, the connector results received so far; getConnResCatche
	 * returns the live list, created empty on first use.
	 */
	class TargetCatche {
		private Map<String, List<Boolean>> ccm = new HashMap<String, List<Boolean>>();

		private synchronized void createCatche(String key) {
			if (ccm.get(key) == null) {
				List<Boolean> cl = new ArrayList<Boolean>();
				ccm.put(key, cl);
			}
		}

		public synchronized void putC(String key, boolean res) {
			createCatche(key);
			ccm.get(key).add(res);
		}

		public synchronized List<Boolean> getConnResCatche(String key) {
			createCatche(key);
			return ccm.get(key);
		}

		public synchronized void clear() {
			ccm.clear();
		}
	}
}
