/*
 * Holds one flow graph node: its id, display name, type and a debug flag, as plain fields with
 * getters and setters; the flag is false until set.
 */
package com.welrarix.gframe.executor.listener;

/**
 * A node of a flow graph.
 */
public class Node {
	private String id;
	private String name;
	private String type;
	private boolean debug;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
