/*
 * Holds the description of one component: name, version, the class to load, a folder path, a jar
 * path and a node type, each a plain string that stays null until its setter is called.
 */
package com.welrarix.gframe.executor.model;

/**
 * A component as its definition file names it: class, version and where its jar lies.
 */
public class ComponentDef {
	private String name;
	private String version;
	/**
	 * Spelled clazz because class is a reserved word in Java.
	 */
	private String clazz;
	private String dirPath;
	private String jarPath;
	private String nodeType;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getClazz() {
		return clazz;
	}

	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	public String getDirPath() {
		return dirPath;
	}

	public void setDirPath(String dirPath) {
		this.dirPath = dirPath;
	}

	public String getJarPath() {
		return jarPath;
	}

	public void setJarPath(String jarPath) {
		this.jarPath = jarPath;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}
}
