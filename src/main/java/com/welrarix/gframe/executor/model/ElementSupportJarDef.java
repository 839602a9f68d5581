/*
 * Holds a support package's name and version and an ordered list of jar paths; addJarPath appends,
 * so a path added twice appears twice, and getJarList returns the live list.
 */
package com.welrarix.gframe.executor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A support package of components: its name, version and jars.
 */
public class ElementSupportJarDef {
	private String name;
	private String version;
	private List<String> jarList = new ArrayList<String>();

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

	public List<String> getJarList() {
		return jarList;
	}

	public void addJarPath(String jarPath) {
		jarList.add(jarPath);
	}
}
