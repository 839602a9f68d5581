/*
 * Builds and maintains a cache of data IDs, each holding consumer descriptions whose protocol XML
 * templates are downloaded and filled with per-connection variables. The constructor reads
 * configuration and sets up the JDBC and file-download helpers. start() loads every data ID from
 * the database, hands the list to the NDSCache and only then launches the thread. run() polls a
 * JSON queue for change notices: it passes deletes straight to the cache, and for other changes it
 * rebuilds that one data ID from the database before updating the cache. Both load paths follow
 * the same chain from data ID to consumers to connects to protocols, indexed by name.
 */
package com.welrarix.gframe.extend.nds.api;

import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.extend.nds.cache.vo.ConsumerInfo;
import com.welrarix.gframe.extend.nds.cache.vo.DataIDInfo;
import com.welrarix.gframe.extend.nds.util.LoadCfgUtil;
import com.welrarix.gframe.extend.nds.util.NDSFileDownloadUtil;
import com.welrarix.gframe.extend.nds.util.NDSJDBCUtil;
import com.welrarix.gframe.extend.nds.util.change.ChangeJsonTransferUtil;
import com.welrarix.gframe.extend.nds.util.change.vo.DataIDChangeInfo;
import com.welrarix.gframe.extend.nds.util.vo.CfgDBVO;
import com.welrarix.gframe.extend.nds.util.vo.CfgFTPVO;
import com.welrarix.gframe.extend.nds.util.vo.CfgSocketVO;
import com.welrarix.gframe.extend.nds.util.vo.ConnectVO;
import com.welrarix.gframe.extend.nds.util.vo.ConsumerVO;
import com.welrarix.gframe.extend.nds.util.vo.DataIDVO;
import com.welrarix.gframe.extend.nds.util.vo.ProtocolVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NDS extends Thread {

	private static final Log log = LogFactory.getFactory().getInstance(NDS.class);

	/**
	 * Channel name that run() passes, together with the configured socket host and port, to choose
	 * the queue it reads.
	 */
	private static final String socketChannelName = "REMOTE://EXT_NDS_CACHE";

	private NDSCache ndsCache = null;

	private NDSJDBCUtil ndsjdbcUtil;

	private NDSFileDownloadUtil ndsFileDownloadUtil;

	/**
	 * Set true in start() before the thread begins and cleared by stopthisThead(); run() checks it
	 * before each pass, so the loop ends after the current pass.
	 */
	private Boolean runFlag = false;

	public NDS(NDSCache ndsCache) {

		this.ndsCache = ndsCache;

		LoadCfgUtil loadCfgUtil = null;

		try {

			loadCfgUtil = LoadCfgUtil.getCfgUtil();

		} catch (Exception e1) {

			log.error("NDS加载配置项异常", e1);
		}

		// The database settings feed the JDBC helper, and the FTP settings build the downloader
		// that fetches protocol templates.
		CfgDBVO cfgDBVO = loadCfgUtil.getCfgDBVO();

		CfgFTPVO cfgFTPVO = loadCfgUtil.getCfgFTPVO();

		try {

			this.ndsjdbcUtil = new NDSJDBCUtil(cfgDBVO.getDriverName(), cfgDBVO.getUrl(), cfgDBVO.getUser(), cfgDBVO.getPassword());

		} catch (Exception e) {

			log.error("NDS初始化数据库连接异常", e);
		}

		this.ndsFileDownloadUtil = new NDSFileDownloadUtil(cfgFTPVO.getConnectionType(), cfgFTPVO.getIp(), cfgFTPVO.getPort(),
				cfgFTPVO.getUserName(), cfgFTPVO.getPassWord(), cfgFTPVO.getEncoding(), cfgFTPVO.getTimeOut(), cfgFTPVO.getSrcPath());

		log.info("下载文件\n" + cfgFTPVO + "\ndestpath" + this.ndsFileDownloadUtil.getDestPath());

	}

	/**
	 * Overrides Thread.start so the full initial load and cache initialisation run on the caller's
	 * thread and finish before the listener starts, so the cache is filled before any change
	 * notice is applied.
	 */
	public synchronized void start() {

		List<DataIDInfo> dataInfos = null;

		dataInfos = this.getDataIDInfoFromDB();

		StringBuffer sb = new StringBuffer();

		for (DataIDInfo dataIDInfo : dataInfos) {

			sb.append(dataIDInfo.toString());
			sb.append("\n");

		}

		log.info("NDS 获取到初始dataInfo信息:\n" + sb.toString());

		// If the database read threw part way, getDataIDInfoFromDB returns the entries built so
		// far, possibly none, and that list is what the cache receives.
		this.ndsCache.initCache(dataInfos);

		this.runFlag = true;

		super.start();
	}

	public void run() {

		LoadCfgUtil loadCfgUtil = null;

		try {

			loadCfgUtil = LoadCfgUtil.getCfgUtil();

		} catch (Exception e1) {

			log.error(e1.getMessage(), e1);
			e1.printStackTrace();
		}

		CfgSocketVO cfgSocketVO = loadCfgUtil.getCfgSocketVO();

		JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();

		// One queue client is created per run and reused for every read.
		JsonQueueClient client = jsonQueueFactory.getQueueClient(cfgSocketVO.getIp(), cfgSocketVO.getPort(), socketChannelName);

		String tmpData = null;

		while (runFlag) {

			try {

				// 监听 消息队列
				try {

					// A null result means no notice is waiting, so the loop sleeps 500 ms and
					// polls again.
					tmpData = client.readData();

					if (tmpData == null) {

						Thread.sleep(500);
						continue;
					}

					log.info("NDS 变更通知：" + tmpData);

				} catch (Exception e) {

					log.error("读取通知异常！", e);

				}

				if (tmpData == null) {
					continue;
				}

				List<DataIDChangeInfo> changeInfos = null;

				try {
					// One notice can carry several changes; the sample in main holds a single
					// "add" for one data ID.
					changeInfos = ChangeJsonTransferUtil.getChangeInfos(tmpData);
				} catch (Exception e) {

					log.error("json 解析异常！json：" + tmpData, e);

					return;
				}

				for (DataIDChangeInfo changeInfo : changeInfos) {

					log.info("changeInfo:" + changeInfo);

					String dataIDName = changeInfo.getDataIDName();
					String changeType = changeInfo.getChangeType();

					// A delete passes null as the new info because nothing remains to read from
					// the database, so the cache acts on changeInfo alone.
					if ("delete".equals(changeType)) {
						this.ndsCache.updateCache(null, changeInfo);
						continue;
					}

					// Any other change type re-reads the whole data ID. A null result, which
					// follows a failed read, leaves the cache untouched for that entry.
					DataIDInfo newDataInfo = this.getNewDataInfo(dataIDName);

					if (newDataInfo != null) {
						this.ndsCache.updateCache(newDataInfo, changeInfo);
					}
				}

				log.info("变更完成");

			} catch (Exception e) {

				log.error("NDS更新异常", e);
			} catch (Error e) {

				log.error("NDS更新异常", e);
			}
		}
	}

	/**
	 * Parses a fixed sample notice and prints its fields, which exercises ChangeJsonTransferUtil
	 * without a queue or a database.
	 */
	public static void main(String[] args) throws Exception {

		String tmpData = "[{\"changeType\":\"add\",\"consumerChange\":{\"consumer1\":\"add\"},\"dataIDName\":\"NDSProcessTest1-test1_DataShare-1\"}]";
		List<DataIDChangeInfo> changeInfos = ChangeJsonTransferUtil.getChangeInfos(tmpData);
		for (DataIDChangeInfo changeInfo : changeInfos) {

			String dataIDName = changeInfo.getDataIDName();
			String changeType = changeInfo.getChangeType();

			System.out.println(dataIDName);
			System.out.println(changeType);
			System.out.println(changeInfo.getConsumerChange());
		}

	}

	public NDSCache getNdsCache() {
		return ndsCache;
	}

	/**
	 * Runs the same join as getDataIDInfoFromDB, but for one data ID looked up by name. It returns
	 * null when any step throws, and the failure is logged.
	 */
	private DataIDInfo getNewDataInfo(String dataIDName) {

		DataIDInfo dataIDInfo = null;

		try {

			DataIDVO dataIDVO = this.ndsjdbcUtil.getDataIDByName(dataIDName);

			List<ConsumerVO> consumerVOs = this.ndsjdbcUtil.getConsumersByDataID(dataIDVO);

			List<ConnectVO> connectVOs = this.ndsjdbcUtil.getConnectVOByConsumers(consumerVOs);

			List<ProtocolVO> protocolVOs = this.ndsjdbcUtil.getBackProtocolByConnnects(connectVOs);

			Map<String, ConsumerVO> consumerIndex = this.getConsumerIndex(consumerVOs);
			Map<String, ConnectVO> connectIndex = this.getConnectIndex(connectVOs);
			Map<String, ProtocolVO> protocolIndex = this.getProtocolIndex(protocolVOs);

			// Per-call maps: a consumer named twice is built once and the same ConsumerInfo is
			// reused, and protocolXMLIndex holds each downloaded template so it is fetched once.
			Map<String, ConsumerInfo> tmpConsumers = new HashMap<String, ConsumerInfo>();
			Map<String, String> protocolXMLIndex = new HashMap<String, String>();

			String dataID = dataIDVO.getDataID();

			List<ConsumerInfo> tmpConsumerInfos = new ArrayList<ConsumerInfo>();

			// The resulting list keeps the consumer order of the DataIDVO.
			for (String consumerName : dataIDVO.getConsumerNames()) {

				ConsumerInfo tmpConsumerInfo = tmpConsumers.get(consumerName);

				if (tmpConsumerInfo == null) {

					tmpConsumerInfo = this.getNewConsumerInfo(consumerName, consumerIndex, connectIndex, protocolIndex, protocolXMLIndex);

					tmpConsumers.put(consumerName, tmpConsumerInfo);
				}

				tmpConsumerInfos.add(tmpConsumerInfo);
			}

			dataIDInfo = new DataIDInfo(dataID, tmpConsumerInfos);

			return dataIDInfo;

		} catch (Exception e) {

			log.error("NDS读取数据异常", e);
		}

		return dataIDInfo;
	}

	/**
	 * 通过JDBC读取数据库结构
	 *
	 * @return
	 */
	private List<DataIDInfo> getDataIDInfoFromDB() {

		// If any step throws, the entries built so far are returned, so a partial or empty list
		// can reach initCache.
		List<DataIDInfo> dataIDInfos = new ArrayList<DataIDInfo>();

		try {

			List<DataIDVO> dataIDVOs = this.ndsjdbcUtil.getDataIDS();

			// Consumers for all data IDs are fetched in one batch, then the connects and protocols
			// for those consumers, so each kind of record is queried once for the whole load.
			List<ConsumerVO> consumerVOs = this.ndsjdbcUtil.getConsumersByDataIDs(dataIDVOs);

			List<ConnectVO> connectVOs = this.ndsjdbcUtil.getConnectVOByConsumers(consumerVOs);

			List<ProtocolVO> protocolVOs = this.ndsjdbcUtil.getBackProtocolByConnnects(connectVOs);

			Map<String, ConsumerVO> consumerIndex = this.getConsumerIndex(consumerVOs);
			Map<String, ConnectVO> connectIndex = this.getConnectIndex(connectVOs);
			Map<String, ProtocolVO> protocolIndex = this.getProtocolIndex(protocolVOs);

			// These maps are shared across every data ID. A consumer used by several data IDs is
			// built once and the same instance appears in each list, and each protocol template is
			// downloaded at most once per load.
			Map<String, ConsumerInfo> tmpConsumers = new HashMap<String, ConsumerInfo>();
			Map<String, String> protocolXMLIndex = new HashMap<String, String>();

			for (DataIDVO dataIDVO : dataIDVOs) {

				String dataID = dataIDVO.getDataID();

				List<ConsumerInfo> tmpConsumerInfos = new ArrayList<ConsumerInfo>();

				for (String consumerName : dataIDVO.getConsumerNames()) {

					ConsumerInfo tmpConsumerInfo = tmpConsumers.get(consumerName);

					if (tmpConsumerInfo == null) {

						tmpConsumerInfo = this.getNewConsumerInfo(consumerName, consumerIndex, connectIndex, protocolIndex, protocolXMLIndex);

						tmpConsumers.put(consumerName, tmpConsumerInfo);
					}

					tmpConsumerInfos.add(tmpConsumerInfo);
				}

				DataIDInfo dataIDInfo = new DataIDInfo(dataID, tmpConsumerInfos);

				dataIDInfos.add(dataIDInfo);
			}

			return dataIDInfos;

		} catch (Exception e) {

			log.error("NDS读取数据异常", e);
		}

		return dataIDInfos;
	}

	/**
	 * Only clears runFlag. run() leaves its loop after the current pass or poll sleep.
	 */
	public void stopthisThead() {
		this.runFlag = false;
	}

	/**
	 * 获取新生成的consumerInfo
	 *
	 * @param consumerName
	 * @param consumerIndex
	 * @param connectIndex
	 * @param protocolIndex
	 * @param protocolXMLIndex
	 * @return
	 * @throws Exception
	 */
	private ConsumerInfo getNewConsumerInfo(String consumerName, Map<String, ConsumerVO> consumerIndex,
			Map<String, ConnectVO> connectIndex, Map<String, ProtocolVO> protocolIndex, Map<String, String> protocolXMLIndex)
					throws Exception {

		// Resolves the consumer to its connect and the connect to its protocol through the name
		// indexes the caller built.
		ConsumerVO consumerVO = consumerIndex.get(consumerName);

		ConnectVO connectVO = connectIndex.get(consumerVO.getConnectName());

		Map<String, String> variableInfos = connectVO.getVariableInfo();

		ProtocolVO protocolVO = protocolIndex.get(connectVO.getProtocolName());

		String className = protocolVO.getProtocolElementClass();
		String protocolName = protocolVO.getProtocolName();
		String elementName = protocolVO.getProtocolELementName();

		String xmlModel = protocolXMLIndex.get(protocolName);

		// The template is downloaded and read only the first time a protocol name is seen in this
		// map; later consumers reuse the stored text.
		if (xmlModel == null) {

			this.ndsFileDownloadUtil.downLoadFile(protocolName);

			xmlModel = this.ndsFileDownloadUtil.readXMLByProtocolName(protocolName);

			protocolXMLIndex.put(protocolName, xmlModel);
		}

		String xml = new String(xmlModel);

		for (String key : variableInfos.keySet()) {

			String value = variableInfos.get(key);

			// Each ${key} placeholder takes the connect's value for that key. The key goes into
			// the pattern as is, so regex characters in it keep their regex meaning, while
			// quoteReplacement makes the value literal: the value abc$1 is inserted as abc$1 and
			// not read as a group reference.
			xml = xml.replaceAll("\\$\\{" + key + "\\}", Matcher.quoteReplacement(value));
		}

		ConsumerInfo tmpConsumerInfo = new ConsumerInfo(consumerName, xml, className, elementName);

		return tmpConsumerInfo;

	}

	/**
	 * 获取Protocol 根据名称建立索引
	 *
	 * @param protocolVOs
	 * @return
	 * @throws Exception
	 */
	private Map<String, ProtocolVO> getProtocolIndex(List<ProtocolVO> protocolVOs) throws Exception {

		// Entries with the same protocol name overwrite earlier ones, so the last one in the list
		// wins.
		Map<String, ProtocolVO> protocolIndex = new HashMap<String, ProtocolVO>();

		for (ProtocolVO protocolVO : protocolVOs) {

			protocolIndex.put(protocolVO.getProtocolName(), protocolVO);
		}

		return protocolIndex;
	}

	/**
	 * 获取Connect 根据名称建立索引
	 *
	 * @param connectVOs
	 * @return
	 * @throws Exception
	 */
	private Map<String, ConnectVO> getConnectIndex(List<ConnectVO> connectVOs) throws Exception {

		// Duplicate connect names keep the last entry in the list.
		Map<String, ConnectVO> connectIndex = new HashMap<String, ConnectVO>();

		for (ConnectVO connectVO : connectVOs) {

			connectIndex.put(connectVO.getConnectName(), connectVO);
		}

		return connectIndex;
	}

	/**
	 * 获取Consumer 根据名称建立索引
	 *
	 * @param consumerVOs
	 * @return
	 * @throws Exception
	 */
	private Map<String, ConsumerVO> getConsumerIndex(List<ConsumerVO> consumerVOs) throws Exception {

		// Duplicate consumer names keep the last entry in the list.
		Map<String, ConsumerVO> consumerIndex = new HashMap<String, ConsumerVO>();

		for (ConsumerVO consumerVO : consumerVOs) {

			consumerIndex.put(consumerVO.getConsumerName(), consumerVO);
		}

		return consumerIndex;
	}

}
