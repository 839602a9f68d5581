/*
 * Holds one connection of a flow graph as plain fields: source and destination component IDs, a
 * connector type, a condition, an optional Script, an ID and an order. ComponentProxy reads
 * getConnType and getSrcComponentID to decide whether a node waits for an upstream result.
 * ComponentGroup creates instances to link its virtual start node to each start component.
 */
package com.welrarix.gframe.executor.model;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.util.StatusPrinter;

import com.welrarix.script.Script;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseConnector implements Connector {
	/*连接器类型：2为控制连接器*/
    private int connType;

    /**
     * Starts as an empty string rather than null, so reading the condition of an unconfigured
     * connector gives "".
     */
    private String condition = "";
    
    /*源组件ID*/
    private String srcComponentID;
    /*目的组件ID*/
    private String descComponentID;

	private Script script = null ;
	
	
	private String id;
	
	
	//执行顺序
	private int order;
	
	
	
	
    public Script getScript() {
		return script;
	}
	public void setScript(Script script) {
		this.script = script;
	}
	@Override
	public int getConnType() {
        return connType;
    }
    public void setConnType(int connType) {
        this.connType = connType;
    }
    public String getCondition() {
        return condition;
    }
    public void setCondition(String condition) {
        this.condition = condition;
    }
    public String getSrcComponentID() {
        return srcComponentID;
    }
    public void setSrcComponentID(String srcComponentID) {
        this.srcComponentID = srcComponentID;
    }
    public String getDescComponentID() {
        return descComponentID;
    }
    public void setDescComponentID(String descComponentID) {
        this.descComponentID = descComponentID;
    }
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}

	
	/**
	 * Stand-alone check of the logging setup: it logs one debug line, then prints logback's
	 * internal status. The cast throws ClassCastException if SLF4J is bound to another backend.
	 */
	public static void main(String[] args) {
		 // assume SLF4J is bound to logback in the current environment
        Logger logger = LoggerFactory.getLogger("chapters.introduction.HelloWorld1");
        logger.debug("Hello world.");

        // print logback's internal status
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        StatusPrinter.print(lc);
	}
	
}
