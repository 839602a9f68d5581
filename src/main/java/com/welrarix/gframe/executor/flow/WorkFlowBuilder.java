/*
 * Parses a flow mapping XML string into nodes, connectors and ordered node groups, then builds
 * workflow objects from them. The XML is given as a string or read from a file, and
 * parseFlowMappingXml must run before newMixedWorkFlow so that the group list is filled. The
 * root's version attribute selects the layout. Version 2.0 holds nodeGroup elements of type
 * execute, active or static, and each becomes a NodeGroup; any other version is read as plain node
 * and connector elements. newWorkFlow builds a CommonWorkFlow from copies of the builder's node
 * and connector maps.
 */
package com.welrarix.gframe.executor.flow;

import com.welrarix.gframe.executor.listener.Connector;
import com.welrarix.gframe.executor.listener.Node;
import com.welrarix.gframe.executor.listener.NodeGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class WorkFlowBuilder {
	
    private String xml;
	
	/**
	 * Cleared at the start of each parse; newWorkFlow copies its entries into each CommonWorkFlow
	 * instead of sharing them.
	 */
	private Map<String,Node> nodes = new HashMap<String,Node>();
	private Map<String,Connector> connectors = new HashMap<String,Connector>();
	/**
	 * Groups from every parse are appended here and kept sorted; newMixedWorkFlow hands this list
	 * to the mixed workflow.
	 */
	private List<NodeGroup> nodeGroupList = new ArrayList<NodeGroup>();
	
	public void setFlowMappingXml(String xml){
		this.xml=xml;		
	}
	
	public void setFlowMappingXml(File xml){
		// Blank lines are skipped and the remaining lines are joined without line breaks, so text
		// split across lines runs together; for example, lines a and b become ab.
		StringBuilder sb = new StringBuilder();
		BufferedReader br=null;
		try{
			br = new BufferedReader(new FileReader(xml));
			String line = "";
			while ((line = br.readLine()) != null) {
				if(line.trim().length()==0){
					continue;
				}
				sb.append(line);
			}
			this.xml=sb.toString();
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			if(br!=null){
				try{
					br.close();
				}catch(IOException e){
					e.printStackTrace();
				}
				br=null;
			}			
		}
	}
	
	public void parseFlowMappingXml() throws DocumentException{
	    
        // Only nodes and connectors are reset; nodeGroupList is not, so each call adds its groups
        // to those of earlier calls.
        this.nodes.clear();
        this.connectors.clear();

        Document doc=null;
        Reader reader=null;
		SAXReader saxReader = new SAXReader();
		// 不解析外部实体
		try{
		    saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}catch(SAXException e){
		    e.printStackTrace();
		}
		try{
            doc= saxReader.read(new StringReader(this.xml));	    		
		}finally{
			if(reader!=null){
				try{
					reader.close();
				}catch(IOException e){
					e.printStackTrace();
				}
				reader=null;
			}
		}
        Element root = doc.getRootElement();
        // The value is trimmed, so " 2.0 " selects the V2 layout; any other value uses V1.
        String version =root.attributeValue("version").trim();
        if("2.0".equals(version)){
            parseFlowMappingXmlV2(root);
        }else{
            parseFlowMappingXmlV1(root);
        }
	}
	
	public void parseFlowMappingXmlV2(Element root){
        List<Element> nodeGroupEles = root.elements("nodeGroup");
        NodeGroup nodeGroup = null;
        for(Element nodeGroupEle :nodeGroupEles){           
            String groupId = nodeGroupEle.attributeValue("id");         
            String groupType = nodeGroupEle.attributeValue("type");
            // order must parse as an integer; the sort of the group list below relies on it.
            int order = Integer.parseInt(nodeGroupEle.attributeValue("order"));
            
            if("execute".equalsIgnoreCase(groupType)){
                //batch 
                //read execute
                nodeGroup = parseFlowMappingXmlV1(nodeGroupEle);
                nodeGroup.setNodeGroupType(1);
            }else if("active".equalsIgnoreCase(groupType)){ 
                //realtime
                nodeGroup = new NodeGroup();
                nodeGroup.setNodeGroupType(2);
                
                // Only the first node child is read: a resident group gets a single start node and
                // no node map.
                Element nodeEle = nodeGroupEle.element("node");
                
                String id = nodeEle.attributeValue("id");
                String name = nodeEle.attributeValue("name");
                String type = nodeEle.attributeValue("type");
                String debug = nodeEle.attributeValue("debug");
                
                Node node = new Node();
                node.setId(id);
                node.setName(name);
                node.setType(type); 
                // parseBoolean gives true only for "true" in any letter case, so a missing debug
                // attribute means no breakpoint.
                node.setDebug(Boolean.parseBoolean(debug));
                
                nodeGroup.setStartNode(node);
                
                Element connEle = nodeGroupEle.element("connector");
                if(connEle!=null){
                    String connId = connEle.attributeValue("id");
                    String sourceRef = connEle.attributeValue("sourceRef");
                    String targetRef = connEle.attributeValue("targetRef");
                    
                    Connector conn = new Connector();
                    conn.setId(connId);
                    conn.setSourceRef(sourceRef);
                    conn.setTargetRef(targetRef);
                    
                    Map<String,Connector> connectors = new HashMap<String,Connector>();
                    // The single connector is stored under the node's id, not under the
                    // connector's own id.
                    connectors.put(id, conn);                
                    
                    nodeGroup.setConnectors(connectors);
                }
            }else if("static".equalsIgnoreCase(groupType)){ 
                //static
                nodeGroup = new NodeGroup();
                nodeGroup.setNodeGroupType(3);
                
                Element nodeEle = nodeGroupEle.element("node");
                
                String id = nodeEle.attributeValue("id");
                String name = nodeEle.attributeValue("name");
                String type = nodeEle.attributeValue("type");
                String debug = nodeEle.attributeValue("debug");
                
                Node node = new Node();
                node.setId(id);
                node.setName(name);
                node.setType(type); 
                node.setDebug(Boolean.parseBoolean(debug));
                
                nodeGroup.setStartNode(node);                               
            } 
            nodeGroup.setOrder(order);
            this.nodeGroupList.add(nodeGroup);
            // Sorting after every add leaves the list in NodeGroup's natural ordering once the
            // loop ends.
            Collections.sort(this.nodeGroupList);
        }	    
	}

    public NodeGroup parseFlowMappingXmlV1(Element root){        
        // Fresh maps are made per call, so each group owns its nodes and connectors and the
        // builder's fields stay untouched.
        Map<String,Node> nodes = new HashMap<String,Node>();
        Map<String,Connector> connectors = new HashMap<String,Connector>();                
        
        List<org.dom4j.Element> nodeEles =root.elements("node");
    	List<org.dom4j.Element> connEles =root.elements("connector");
    	
    	for(org.dom4j.Element nodeEle:nodeEles){
    		String id = nodeEle.attributeValue("id");
    		String name = nodeEle.attributeValue("name");
    		String type = nodeEle.attributeValue("type");
            String debug = nodeEle.attributeValue("debug");
    		Node node = new Node();
    		node.setId(id);
    		node.setName(name);
    		node.setType(type);	
            node.setDebug(Boolean.parseBoolean(debug));
    		// Nodes are keyed by id; a later node with the same id replaces the earlier one.
    		nodes.put(id, node);
    	}

    	for(org.dom4j.Element connEle:connEles){
    		String id = connEle.attributeValue("id");
    		String sourceRef = connEle.attributeValue("sourceRef");
    		String targetRef = connEle.attributeValue("targetRef");
    		
    		List<String> conditionExpressions = new ArrayList<String>();
    		List<Element> conditionExpressionEles=connEle.elements("conditionExpression");
    		for(org.dom4j.Element conditionExpressionEle:conditionExpressionEles){
    		    // Condition texts are trimmed and kept in document order.
    		    conditionExpressions.add(conditionExpressionEle.getTextTrim());
    		}

    		Connector conn = new Connector();
    		conn.setId(id);
    		conn.setSourceRef(sourceRef);
    		conn.setTargetRef(targetRef);
    		conn.setConditionExpressions(conditionExpressions);
            connectors.put(id, conn);
    	} 
    	
    	NodeGroup nodeGroup = new NodeGroup();
    	nodeGroup.setConnectors(connectors);
    	nodeGroup.setNodes(nodes);
    	
    	return nodeGroup;
	}

	public WorkFlow newMixedWorkFlow(FlowContext ctx){
	    
        WorkFlow mixedWorkFlow = new MixedWorkFlow(ctx);
        ((MixedWorkFlow)mixedWorkFlow).setNodeGroupList(this.nodeGroupList);
        mixedWorkFlow.setName("mixedWorkFlow");
        return mixedWorkFlow;
	}
	
	public WorkFlow newWorkFlow(){
		CommonWorkFlow workFlow = new CommonWorkFlow();
        // Each call gets fresh copies, so workflows built from one builder never share Node or
        // Connector objects.
        workFlow.setNodes(cloneNodes());
        workFlow.setConnectors(cloneConnectors());
        workFlow.setName("WorkFlow");
		return workFlow;
	}
	
	public WorkFlow newWorkFlow(String name){
        CommonWorkFlow workFlow = new CommonWorkFlow();
        workFlow.setNodes(cloneNodes());
        workFlow.setConnectors(cloneConnectors());
        workFlow.setName(name);
        return workFlow;
    }

	private Map<String,Node> cloneNodes(){
		Map<String,Node> nodes = new HashMap<String,Node>();
		for(Node node:this.nodes.values()){
			Node n = new Node();
			n.setId(node.getId());
			n.setName(node.getName());
			n.setType(node.getType());
			n.setDebug(node.isDebug());
			nodes.put(n.getId(), n);
		}	
		return nodes;
	}	
	
	private Map<String,Connector> cloneConnectors(){
		Map<String,Connector> connectors = new HashMap<String,Connector>();		
		for(Connector conn:this.connectors.values()){
			Connector c = new Connector();
			c.setId(conn.getId());
			c.setSourceRef(conn.getSourceRef());
			c.setTargetRef(conn.getTargetRef());
			
			// The condition list is copied into a new list, so a workflow's list is separate from
			// the builder's.
			List<String> list = new ArrayList<String>();
			for(String condition:conn.getConditionExpressions()){
				list.add(condition);
			}
			c.setConditionExpressions(list);
			connectors.put(c.getId(), c);
		}	
		return connectors;
	}		
}
