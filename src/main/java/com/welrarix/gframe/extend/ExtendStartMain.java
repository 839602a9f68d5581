/*
 * Decides at startup when NDSStart runs. It reads the core data through the DCUtil from DCFactory
 * and starts NDSStart at once if a web path is set. Otherwise it registers a SelfCoreChangeWatcher
 * that starts NDSStart once the core data gains a web path.
 */
package com.welrarix.gframe.extend;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.extend.dcwatcher.SelfCoreChangeWatcher;
import com.welrarix.gframe.extend.run.NDSStart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExtendStartMain {
	private static Log log = LogFactory.getFactory().getInstance(ExtendStartMain.class);
	
	public static void startExtendExcu(){
		DCUtil dcUtil = null;
		try {
			dcUtil = DCFactory.getDcUtil();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		CoreDataVO coreDataVO = dcUtil.getCoreData();
		String webPath = coreDataVO.getWebPath();		
		if(webPath==null || webPath.equals("")){
			//注册监听
			SelfCoreChangeWatcher selfCoreChangeWatcher = new SelfCoreChangeWatcher();
			dcUtil.registWatcher(selfCoreChangeWatcher);
			log.warn("webPath没有初始化，请确认初始化后再启动北向缓存");
		}else{
			//启动北向缓存
			NDSStart.startNDS();
			log.info("北向缓存启动成功");
		}
	}
}
