/*
 * Waits for the core data to get a web path, then starts NDSStart. regWatcher sets a ZooKeeper
 * watch on /GFrame/Core, and process re-reads the core data on each data change of that node.
 */
package com.welrarix.gframe.extend.dcwatcher;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.DCWatcher;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.common.dc.zookeeper.ZKUtilImpl;
import com.welrarix.gframe.extend.run.NDSStart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

public class SelfCoreChangeWatcher implements Watcher, DCWatcher {
	protected Log log = LogFactory.getFactory().getInstance(this.getClass());
	/**
	 * Stays true until NDSStart has been started. While it is true, every event re-arms the watch,
	 * because a ZooKeeper watch fires only once.
	 */
	private boolean isRegist = true;
	@Override
	public boolean isMatch(DCUtil dcUtil) {
		if(dcUtil instanceof ZKUtilImpl){
			return true;
		}
		return false;
	}

	@Override
	public void regWatcher(DCUtil dcUtil) {
		// Only ZKUtilImpl exposes the ZooKeeper handle, so any other DCUtil, or null, is logged
		// and left unwatched.
		if(!isMatch(dcUtil)){
			log.error("注册监听和分布式管理类型不一致，监听为Zookeeper的监听实现");
			return;
		}
		ZKUtilImpl impl = (ZKUtilImpl) dcUtil;
		ZooKeeper zooKeeper = impl.getZookeeper();
		try {
			zooKeeper.exists("/GFrame/Core", this);
		} catch (Exception e) {
			log.error("注册监听异常！",e);
		}
	}

	@Override
	public void process(WatchedEvent event) {
		DCUtil dcUtil = null;
		try {
			dcUtil = DCFactory.getDcUtil();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
    	if(event.getType()==Event.EventType.NodeDataChanged){
    		if(dcUtil!=null){
    			CoreDataVO coreDataVO = dcUtil.getCoreData();
    			String webPath = coreDataVO.getWebPath();
    			if(webPath!=null && !webPath.equals("")){
    				//启动北向缓存
    				NDSStart.startNDS();
    				log.info("北向缓存启动成功");
    				isRegist = false;
    			}
    		}
    	}
    	// Other event types, and data changes that still lack a web path, fall through to
    	// re-registration. After a successful start the watch is not renewed.
    	if(isRegist){
    		//注册监听
    		regWatcher(dcUtil);
    	}
	}

}
