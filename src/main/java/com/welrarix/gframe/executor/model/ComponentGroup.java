/*
 * Collects a flow graph: components by unique ID, the start components, and a connector list
 * supplied from outside. replenish places the several start components under one virtual start
 * node by adding an order-1 connector from it to each of them.
 */
package com.welrarix.gframe.executor.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 构件分组元素，将所有节点和连接封装出来
 */
public class ComponentGroup {
	
	// 开始节点列表
	private List<ComponentProxy> startComponentList = new ArrayList<ComponentProxy>();

	// 节点的名和节点的映射关系,整张图的唯一的key 标示的对应关系
	private Map<String,ComponentProxy> cm = new HashMap<String,ComponentProxy>();

	// 连接线列表
	private List<BaseConnector> cs ;
	
	/**
	 * Created only by replenish and null until then.
	 */
	private ComponentProxy virtualStartComponent ;
	
	
	
	public ComponentProxy getVirtualStartComponent() {
		return virtualStartComponent;
	}

	
	
	/**
	 * 因为一个图可以有很多个起始组件,所以生成一个虚拟的起始组件,
	 * 并为每个起始组件生成一条从该虚拟组件出发的连接线
	 */
	public void replenish(){
			//首先生成一个虚拟的起始组件
			String virtualStartComponentID = "virtualStartComponent" ;
			 // An empty anonymous subclass that wraps no component, so its isProxy returns false.
			 virtualStartComponent = new ComponentProxy(){};
			virtualStartComponent.setId(virtualStartComponentID);
		
			//把所有的需要执行的起始组件对应的连接线生成出来
				for(ComponentProxy com1:startComponentList)
				{
					BaseConnector conn = new BaseConnector(){};
					conn.setSrcComponentID(virtualStartComponentID);
					conn.setDescComponentID(com1.getId());
					conn.setOrder(1);
					// setConnectorList must have been called first. The new connectors are
					// appended to that same list, so the caller's list sees them too.
					cs.add(conn);
				}
		
	}
	
	
	
	public void setConnectorList(List<BaseConnector> cs)
	{
			this.cs = cs ;
	}
	
	public void put(String id, ComponentProxy com){
		cm.put(id, com);
	}

	public void addStartComponent(ComponentProxy com) {
		startComponentList.add(com);
	}

	public List<ComponentProxy> getStartComponentList() {
		return startComponentList;
	}

	public Map<String, ComponentProxy> getComponentMap() {
		return cm;
	}

	public List<BaseConnector> getConnectorList() {
		return cs;
	}

}
