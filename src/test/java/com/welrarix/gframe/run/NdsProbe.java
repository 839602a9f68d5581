package com.welrarix.gframe.run;

import com.welrarix.gframe.extend.ExtendAPIPool;
import com.welrarix.gframe.extend.nds.cache.vo.DataIDInfo;

/** Socket API handler that a test uploads to an executor: the consumers that its NDS cache holds for a data ID. */
public class NdsProbe {
	public static String consumers(String dataID) {
		DataIDInfo info = ExtendAPIPool.getExtendAPIPool().getNdsCache().getDataByID(dataID);
		return info == null ? "" : info.getConsumers().toString();
	}
}
