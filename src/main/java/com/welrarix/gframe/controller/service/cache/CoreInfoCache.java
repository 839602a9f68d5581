/*
 * Holds two advanced settings, north_gcache_url and north_kafka_config, taken from the core data's
 * advanced configuration map. refreshCoreInfos reads both values outside the lock and then
 * replaces the map contents inside it. getAllCoreInfos is synchronized on the same instance, so it
 * sees either the old pair or the new pair. A failed refresh is logged and leaves the previous
 * values in place.
 */
package com.welrarix.gframe.controller.service.cache;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CoreInfoCache {
    private static Log log = LogFactory.getFactory().getInstance(
            com.welrarix.gframe.controller.service.cache.CoreInfoCache.class);

    private HashMap<String, String> coreInfoMap = new HashMap<String, String>();

    private static com.welrarix.gframe.controller.service.cache.CoreInfoCache coreInfoCache =
            new com.welrarix.gframe.controller.service.cache.CoreInfoCache();

    private CoreInfoCache() {
    }

    public static com.welrarix.gframe.controller.service.cache.CoreInfoCache getInstance() {
        return coreInfoCache;
    }

    public void refreshCoreInfos() {
        try {
            DCUtil dcUtil = DCFactory.getDcUtil();
            CoreDataVO coreDataVO = dcUtil.getCoreData();
            // A missing key still puts an entry under that name, with a null value.
            String north_gcache_url = (String) coreDataVO.getCfgAdvanced().get("north_gcache_url");
            String north_kafka_config = (String) coreDataVO.getCfgAdvanced().get("north_kafka_config");
            synchronized (this) {
                coreInfoMap.clear();
                coreInfoMap.put("north_gcache_url", north_gcache_url);
                coreInfoMap.put("north_kafka_config",north_kafka_config);
            }
        } catch (Exception e) {
            log.error("refreshCoreInfoCache is error", e);
        }
    }

    /**
     * Returns a copy, so callers may change it without touching the cache.
     */
    public synchronized HashMap<String, String> getAllCoreInfos() {
        HashMap<String, String> result = new HashMap<String, String>();
        result.putAll(coreInfoMap);
        return result;
    }
}
