/*
 * Keeps a map from DataID name to DataIDInfo. initCache fills the map, and updateCache then
 * applies one change record at a time as a delete, an add or an update. Every read and write of
 * the map happens while holding the map's own monitor, so other threads never see half of a
 * change. For updates, the consumer changes are merged into the object already stored, through
 * DataIDInfo.updateConsumers. clean empties every entry and drops the map, so it belongs at the
 * end of the cache's life.
 */
package com.welrarix.gframe.extend.nds.cache;

import com.welrarix.gframe.extend.nds.api.NDSCache;
import com.welrarix.gframe.extend.nds.cache.vo.DataIDInfo;
import com.welrarix.gframe.extend.nds.util.change.vo.DataIDChangeInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 维护一个DataID列表，按变化信息更新
 */
public class NDSCacheImpl implements NDSCache {
	private static final Log log = LogFactory.getFactory().getInstance(NDSCacheImpl.class);
	/**
     * 缓存对象
     */
	public Map<String, DataIDInfo> getDataIDs() {
		return dataIDs;
	}

	/**
	 * Serves both as the store and as the lock object for every synchronized block in this class.
	 */
	private Map<String, DataIDInfo> dataIDs = new HashMap<String, DataIDInfo>();

	@Override
	public void initCache(List<DataIDInfo> dataInfos){
		// An entry whose DataID is already present is overwritten, so for duplicates the last one
		// in the list wins.
		synchronized (dataIDs) {
			for (DataIDInfo dataInfo : dataInfos) {
				dataIDs.put(dataInfo.getDataID(), dataInfo);
			}
			if(log.isDebugEnabled())
				log.debug(this.hashCode() + "init dataIDs....." + dataIDs);
		}
	}

	@Override
	public void updateCache(DataIDInfo newDataInfo,DataIDChangeInfo changeInfo){
		log.info("开始更新缓存");
		String changeType = changeInfo.getChangeType();
		String dataIDName = changeInfo.getDataIDName();
		if("delete".equals(changeType)){
			//如果是delete，则需要删除可能存在的数据
			log.info("移除dataID："+dataIDName);
			synchronized (dataIDs) {
				dataIDs.remove(dataIDName);
			}
		}else if("add".equals(changeType)){
			log.info("增加dataID："+dataIDName);
			//如果是add，则直接放入对象
			synchronized (dataIDs) {
				dataIDs.put(dataIDName, newDataInfo);
			}
		}else{
			log.info("更新dataID："+dataIDName);
			//如果为update，需要查找到原始DataIDInfo对象，并更新consumer信息
			synchronized (dataIDs) {
				DataIDInfo tmpDataIDInfo = dataIDs.get(dataIDName);
				tmpDataIDInfo.updateConsumers(newDataInfo, changeInfo.getConsumerChange());
				dataIDs.put(dataIDName, tmpDataIDInfo);
			}
		}
		synchronized (dataIDs) {
			if(log.isDebugEnabled())
				log.debug(this.hashCode() + "init dataIDs....." + dataIDs);
		}
	}
	
	@Override
	public DataIDInfo getDataByID(String dataID){
		synchronized (dataIDs) {
			if(log.isDebugEnabled()){
				log.info(this.hashCode() + "get dataIDs....." + dataIDs);
				log.info("dataID...."+dataID);
			}
			return dataIDs.get(dataID);
		}
	}
	
	@Override
	public void clean(){
		synchronized (dataIDs) {
			if(dataIDs != null){
				for(String dataIDName : dataIDs.keySet()){
					DataIDInfo dataIDInfo = dataIDs.get(dataIDName);
					dataIDInfo.clean();
				}
				dataIDs.clear();
				dataIDs = null;
			}
		}
	}
}
