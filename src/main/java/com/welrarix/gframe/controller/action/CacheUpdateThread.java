/*
 * Keeps the CacheFactory caches current. While the thread is started it refreshes instance,
 * cycle-policy and core info in turn, then waits interval milliseconds. Any Exception or Error is
 * logged, and the loop retries after 2000 ms.
 */
package com.welrarix.gframe.controller.action;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.controller.service.cache.CacheFactory;
import com.welrarix.gframe.util.helper.SysHelper;

public class CacheUpdateThread extends DataProcessThread{

	/**
	 * Pause between successful refresh rounds; setInterval replaces this 15000 ms default.
	 */
	private int interval = 15000;
	
	@Override
	public void dispose() {
		log.debug(this.getClass()+"线程启动!");
		while(isStart()){
			try {
				CacheFactory.refreshInstanceInfos();
				CacheFactory.refreshCyclePolicyInfos();
				CacheFactory.refreshCoreInfos();
				SysHelper.waitIt(this,interval);
			} catch (Exception e) {
				log.error("更新周期策略缓存失败！", e);
				SysHelper.waitIt(this,2000);
			}catch (Error e) {
				log.error("更新周期策略缓存失败！！", e);
				SysHelper.waitIt(this,2000);
			}
		}
		log.debug(this.getClass()+"线程退出!");
	}
	
	public void setInterval(int i){
		this.interval=i;
	}

}
