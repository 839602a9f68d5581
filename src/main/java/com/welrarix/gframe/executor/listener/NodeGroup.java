/*
 * Holds a group of flow nodes and connectors, with its start and end nodes, a group type and a run
 * order. Instances sort by order alone through compareTo, so sorting a list puts a group of order
 * 1 before one of order 2.
 */
package com.welrarix.gframe.executor.listener;

import java.util.HashMap;
import java.util.Map;

/**
 * A group of flow nodes with its connectors; groups run in ascending order.
 */
public class NodeGroup implements Comparable<NodeGroup> {
	private int nodeGroupType;
	private int order;
	private Node startNode;
	private Node endNode;
	/**
	 * Both maps start empty, so callers can add to them through the getters at once; the setters
	 * replace them with the maps given.
	 */
	private Map<String, Node> nodes = new HashMap<String, Node>();
	private Map<String, Connector> connectors = new HashMap<String, Connector>();

	public int getNodeGroupType() {
		return nodeGroupType;
	}

	public void setNodeGroupType(int nodeGroupType) {
		this.nodeGroupType = nodeGroupType;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public Node getStartNode() {
		return startNode;
	}

	public void setStartNode(Node startNode) {
		this.startNode = startNode;
	}

	public Node getEndNode() {
		return endNode;
	}

	public void setEndNode(Node endNode) {
		this.endNode = endNode;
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

	public int getNodeNum() {
		return nodes.size();
	}

	/**
	 * Groups with equal order compare as 0, so a stable sort such as Collections.sort keeps them
	 * in their former relative order.
	 */
	public int compareTo(NodeGroup other) {
		return Integer.compare(order, other.order);
	}
}
