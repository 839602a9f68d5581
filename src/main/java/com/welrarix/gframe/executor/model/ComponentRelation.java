/*
 * Holds one relation between component proxies: an integer type plus three separate lists named
 * start, end and com. The add methods append to the current lists, while the setters replace a
 * whole list. The getters return the live list objects, so a caller that changes a returned list
 * also changes this relation.
 */
package com.welrarix.gframe.executor.model;

import java.util.ArrayList;
import java.util.List;

public class ComponentRelation {

	private int type;
	
	private List<ComponentProxy> startList = new ArrayList<ComponentProxy>();
	
	private List<ComponentProxy> endList = new ArrayList<ComponentProxy>();
	
	private List<ComponentProxy> comList = new ArrayList<ComponentProxy>();
	
	public void addStartList(ComponentProxy com){
		this.startList.add(com);
	}
	
	public void addEndList(ComponentProxy com){
		this.endList.add(com);
	}
	
	public void addComList(ComponentProxy com){
		this.comList.add(com);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<ComponentProxy> getStartList() {
		return startList;
	}

	public void setStartList(List<ComponentProxy> startList) {
		this.startList = startList;
	}

	public List<ComponentProxy> getEndList() {
		return endList;
	}

	public void setEndList(List<ComponentProxy> endList) {
		this.endList = endList;
	}

	public List<ComponentProxy> getComList() {
		return comList;
	}

	public void setComList(List<ComponentProxy> comList) {
		this.comList = comList;
	}
}
