/*
 * Contract for the store that NDS fills: initCache receives the full initial load, and updateCache
 * receives each change with a rebuilt DataIDInfo, or null for deletes.
 */
package com.welrarix.gframe.extend.nds.api;

import com.welrarix.gframe.extend.nds.cache.vo.DataIDInfo;
import com.welrarix.gframe.extend.nds.util.change.vo.DataIDChangeInfo;

import java.util.List;

public interface NDSCache {

	/**
	 * 初始化NDS结构
	 * 
	 * @param dataInfos
	 */
	abstract public void initCache(List<DataIDInfo> dataInfos);

	/**
	 * 通过DataID读取数据结构
	 * 
	 * @param dataID
	 * @return
	 */
	abstract public DataIDInfo getDataByID(String dataID);

	abstract public void updateCache(DataIDInfo dataInfo , DataIDChangeInfo changeInfo);
	
	abstract public void clean();

}
