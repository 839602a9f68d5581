/*
 * Holds one edge of a flow graph: its id, the id of the node it leaves, the id of the node it
 * enters, and a list of condition expressions, all as plain fields set through setters.
 */
package com.welrarix.gframe.executor.listener;

import java.util.List;

/**
 * A connection between two nodes of a flow graph.
 */
public class Connector {
	private String id;
	private String sourceRef;
	private String targetRef;
	/**
	 * The list is kept as given, not copied, and stays null until set.
	 */
	private List<String> conditionExpressions;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSourceRef() {
		return sourceRef;
	}

	public void setSourceRef(String sourceRef) {
		this.sourceRef = sourceRef;
	}

	public String getTargetRef() {
		return targetRef;
	}

	public void setTargetRef(String targetRef) {
		this.targetRef = targetRef;
	}

	public List<String> getConditionExpressions() {
		return conditionExpressions;
	}

	public void setConditionExpressions(List<String> conditionExpressions) {
		this.conditionExpressions = conditionExpressions;
	}
}
