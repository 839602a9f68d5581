/*
 * Chooses, for each node ID, which of the node's ";"-separated IPs to connect to, and keeps that
 * choice in a shared singleton cache. getIP first returns any specify_ip entry found in the
 * advanced settings of the controller or executor with that ID. Otherwise it reuses the cached IP
 * while it is still reachable, and only then filters and probes the candidates. Filtering removes
 * float IPs, in the first overload only, and any IP that starts with an invalid_network_segment or
 * invalid_ips entry.
 */
package com.welrarix.gframe.common.dc.util;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class IPConfigCache {
	/**
	 * Created eagerly; the cache it holds is shared by all callers in the process.
	 */
	private static IPConfigCache ipConfigCache = new IPConfigCache();
	
	/**
	 * Maps a node ID to the last IP chosen for it. ConcurrentHashMap rejects null keys, so nodeID
	 * must be non-null whenever no specified IP is found.
	 */
	private Map<Long,String> ipCache = new ConcurrentHashMap<Long, String>();
	
	private IPConfigCache(){}
	
	public static IPConfigCache getInstance(){
		return ipConfigCache;
	}
	
	public String getIP(String ips,Integer port,Long nodeID) throws Exception{
		/*优先获取专门指定的IP*/
		String ip = getBySpecifyIp(nodeID);
		
		// A specified IP wins outright: it is neither probed nor cached.
		if(ip==null){
			/*从缓存获取指定对象的IP信息*/
			ip = ipCache.get(nodeID);
			
			/*标识是否需要重新获取IP*/
			boolean isReGet = false;
			// A cached IP is probed on each call. If it no longer connects, the whole list is
			// filtered and probed again.
			if(ip!=null){
				/*判断是否可以通过缓存的IP连接对端服务器*/
				if(!this.isConnect(ip, port)){/*不可连接*/
					isReGet = true;
				}
			}else{
				isReGet = true;
			}
			
			if(isReGet){/*重新获取可以连接的ip*/
				/*过滤IP,IP以;号分隔*/
				String ipAfterFloatIpFilter = floatIpFilter(ips);
				List<String> ipList = this.ipFilter(ipAfterFloatIpFilter);

				if(ipList.size()<1){
					throw new Exception("没有可用的IP："+ips);
				}else{
					if(ipList.size()==1){
						ip = ipList.get(0);
					}else{
						for(String tmpIP:ipList){
							if(this.isConnect(tmpIP, port)){
								ip = tmpIP;
								break;
							}
						}
					}
					
					// If none answers, the first filtered IP is still returned and cached, so the
					// caller gets an address unless filtering left none.
					if(ip==null){
						ip = ipList.get(0);
					}
					
					ipCache.put(nodeID, ip);
				}
			}
		}
		
		
		return ip;
	}

	private String getBySpecifyIp(Long nodeID) throws Exception {
		String specifyIp = null;
		DCUtil dcUtil = DCFactory.getDcUtil();
		Map<String, String> advancedCfg = null;
		
		List<String> controllerList = dcUtil.getControllerList();
		// Controllers are searched before executors, and each listed name is fetched one by one.
		// The first node whose ID equals nodeID supplies the settings; if it has no specify_ip
		// entry the result is null, and getIP goes on to the cache.
		if(controllerList != null && controllerList.size() != 0){
			for(String controllerName : controllerList){
				ControllerDataVO controllerData = dcUtil.getControllerData(controllerName);
				if(controllerData.getId().equals(nodeID)){
					advancedCfg = controllerData.getCfgAdvanced();
					break;
				}
			}
		}
		if(advancedCfg == null){
			List<String> executorList = dcUtil.getExecutorList();
			if(executorList != null && executorList.size() != 0){
				for(String executorName : executorList){
					ExecutorDataVO executorData = dcUtil.getExecutorData(executorName);
					if(executorData.getId().equals(nodeID)){
						advancedCfg = executorData.getCfgAdvanced();
						break;
					}
				}
			}
		}
		
		if(advancedCfg!= null){
			specifyIp = advancedCfg.get("specify_ip");
		}
		
		return specifyIp;
	}
	
	public List<String> ipFilter(String ips) throws Exception
	{
		// Splits on ";" without trimming, so spaces around entries stay part of the IP and affect
		// prefix matching.
		String[] ArrTmp = ips.split(";");
		List<String> ipList = new ArrayList<String>();
		for (String tmpIP : ArrTmp)
		{
			ipList.add(tmpIP);
		}
		return ipFilter(ipList);
	}
	
	public String ipListFilter(String cfgIp) throws Exception{
		String result = null;
		List<String> iplist = this.ipFilter(cfgIp);	
		// Returns the filtered IPs joined again with ";" in their input order, or null when every
		// entry was filtered out.
		if(iplist != null&&iplist.size()==1){
			result = iplist.get(0);
		}else if(iplist != null&&iplist.size()>1){
			String ips = "";
			for (int i=0;i<iplist.size();i++)
			{
				if(i<iplist.size()-1)
					ips +=iplist.get(i)+";";
				else
					ips +=iplist.get(i);
			}
			result = ips;
		}
		
		return result;
	}
	
	/**
	 * 去除无效网络地址段和无效IP后的IP列表
	 * @param ips IP列表
	 * @return 过滤后的IP列表
	 * @throws Exception
	 */
	public List<String> ipFilter(List<String> ips) throws Exception
	{
		// Both exclusion settings come from the core data of the DCUtil held by DCFactory, so
		// initUtil must already have run.
		DCUtil dcUtil = DCFactory.getDcUtil();
		CoreDataVO coreDataVO = dcUtil.getCoreData();
		
		/*拼装过滤的IP，包含网络地址段和具体的IP地址*/
		List<String> invalidInfos = new ArrayList<String>();
		
		/*获取无效网络地址*/
		String invalidNetWorkSegmentStr = (String) coreDataVO.getCfgAdvanced().get("invalid_network_segment");
		if (invalidNetWorkSegmentStr != null && !"".equals(invalidNetWorkSegmentStr))
		{
			/*分割无效网络地址段*/
			String[] invalidNetWorkSegments = invalidNetWorkSegmentStr.split(";");
			invalidInfos.addAll(Arrays.asList(invalidNetWorkSegments));
		}
		
		
		/*获取无效IP*/
		String invalidIPStr = (String) coreDataVO.getCfgAdvanced().get("invalid_ips");
		if (invalidIPStr != null && !"".equals(invalidIPStr))
		{
			/*分割无效IP*/
			String[] invalidIps = invalidIPStr.split(";");
			invalidInfos.addAll(Arrays.asList(invalidIps));
		}
		
		
		/*循环过滤IP*/
		List<String> rmValue = new ArrayList<String>();
		for(String invalidInfo:invalidInfos){
			for (String tmpIP : ips)
			{
				if(isNetWorkMatch(tmpIP, invalidInfo)){
					rmValue.add(tmpIP);
				}
			}
		}
		
		
		/*去除匹配到的IP*/
		List<String> rtValue = new ArrayList<String>();
		// Survivors keep their input order and any duplicates, since removal tests membership by
		// value.
		for (String tmpIP : ips)
		{
			if(!rmValue.contains(tmpIP)){
				rtValue.add(tmpIP);
			}
		}
		return rtValue;
	}
	
	public static void main(String[] args){
		
		String invalidNetWorkSegmentStr = "192.168;203.0.113.1";
		
		/*分割无效网络地址段*/
		String[] invalidNetWorkSegments = invalidNetWorkSegmentStr.split(";");
		
		
		String ips = "192.168.0.1;203.0.113.23;203.0.113.32;203.0.113.12";
		/*分割成single IP list*/
		String[] ArrTmp = ips.split(";");
		
		
		/*循环过滤IP*/
		List<String> rmValue = new ArrayList<String>();
		for(String invalidNetWorkSegment:invalidNetWorkSegments){
			for (String tmpIP : ArrTmp)
			{
				if(isNetWorkMatch(tmpIP, invalidNetWorkSegment)){
					rmValue.add(tmpIP);
				}
			}
		}
		
		
		/*去除匹配到的IP*/
		List<String> rtValue = new ArrayList<String>();
		for (String tmpIP : ArrTmp)
		{
			if(!rmValue.contains(tmpIP)){
				rtValue.add(tmpIP);
			}
		}
		System.out.println(rtValue);
	}
	
	/**
	 * IP匹配
	 * @param ip 带匹配ip
	 * @param matchNetWorkSegment 需要匹配的ip地址段开始
	 * @return true:匹配
	 */
	private static boolean isNetWorkMatch(String ip,String matchNetWorkSegment){
		// A prefix test on the raw string, with no parsing of address parts.
		if(ip.indexOf(matchNetWorkSegment)==0){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Reachability is decided by JsonQueueFactory.isNetConnect for the given port.
	 */
	private boolean isConnect(String ip,Integer port){
		JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
		return jsonQueueFactory.isNetConnect(ip, port);
	}
	
	
	
	/**
	 * Follows the same selection steps as the first getIP, but the candidates skip float-IP
	 * filtering. The lookup uses only the passed lists and core data, not DCFactory.
	 */
	public String getIP(String ips,Integer port,Long nodeID,List<ControllerDataVO> controllerList,List<ExecutorDataVO> executorList,CoreDataVO coreDataVO) throws Exception{
		/*优先获取专门指定的IP*/
		String ip = getBySpecifyIp(nodeID,controllerList,executorList);
		
		if(ip==null){
			/*从缓存获取指定对象的IP信息*/
			ip = ipCache.get(nodeID);
			
			/*标识是否需要重新获取IP*/
			boolean isReGet = false;
			if(ip!=null){
				/*判断是否可以通过缓存的IP连接对端服务器*/
				if(!this.isConnect(ip, port)){/*不可连接*/
					isReGet = true;
				}
			}else{
				isReGet = true;
			}
			
			if(isReGet){/*重新获取可以连接的ip*/
				/*过滤IP,IP以;号分隔*/
				List<String> ipList = this.ipFilter(ips,coreDataVO);

				if(ipList.size()<1){
					throw new Exception("没有可用的IP："+ips);
				}else{
					if(ipList.size()==1){
						ip = ipList.get(0);
					}else{
						for(String tmpIP:ipList){
							if(this.isConnect(tmpIP, port)){
								ip = tmpIP;
								break;
							}
						}
					}
					
					if(ip==null){
						ip = ipList.get(0);
					}
					
					ipCache.put(nodeID, ip);
				}
			}
		}
		
		
		return ip;
	}
	
	
	/**
	 * Uses the same search order as the DCUtil-based lookup, but over descriptors already loaded,
	 * so no node is fetched one by one.
	 */
	private String getBySpecifyIp(Long nodeID,List<ControllerDataVO> controllerList,List<ExecutorDataVO> executorList) throws Exception {
		String specifyIp = null;
		Map<String, String> advancedCfg = null;
		
		if(controllerList != null && controllerList.size() != 0){
			for(ControllerDataVO controllerData : controllerList){
				if(controllerData.getId().equals(nodeID)){
					advancedCfg = controllerData.getCfgAdvanced();
					break;
				}
			}
		}
		if(advancedCfg == null){
			if(executorList != null && executorList.size() != 0){
				for(ExecutorDataVO executorData : executorList){
					if(executorData.getId().equals(nodeID)){
						advancedCfg = executorData.getCfgAdvanced();
						break;
					}
				}
			}
		}
		
		if(advancedCfg!= null){
			specifyIp = advancedCfg.get("specify_ip");
		}
		
		return specifyIp;
	}
	
	
	public List<String> ipFilter(String ips,CoreDataVO coreDataVO) throws Exception
	{
		String[] ArrTmp = ips.split(";");
		List<String> ipList = new ArrayList<String>();
		for (String tmpIP : ArrTmp)
		{
			ipList.add(tmpIP);
		}
		return this.ipFilter(ipList, coreDataVO);
	}
	
	/**
	 * 去除无效网络地址段和无效IP后的IP列表
	 * @param ips IP列表
	 * @param coreDataVO 核心数据，提供无效网络地址段和无效IP配置
	 * @return 过滤后的IP列表
	 * @throws Exception
	 */
	public List<String> ipFilter(List<String> ips,CoreDataVO coreDataVO) throws Exception
	{
		
		/*拼装过滤的IP，包含网络地址段和具体的IP地址*/
		List<String> invalidInfos = new ArrayList<String>();
		
		/*获取无效网络地址*/
		String invalidNetWorkSegmentStr = (String) coreDataVO.getCfgAdvanced().get("invalid_network_segment");
		// Applies the same rules as the DCFactory-based filter, but the exclusion settings come
		// from the given coreDataVO.
		if (invalidNetWorkSegmentStr != null && !"".equals(invalidNetWorkSegmentStr))
		{
			/*分割无效网络地址段*/
			String[] invalidNetWorkSegments = invalidNetWorkSegmentStr.split(";");
			invalidInfos.addAll(Arrays.asList(invalidNetWorkSegments));
		}
		
		
		/*获取无效IP*/
		String invalidIPStr = (String) coreDataVO.getCfgAdvanced().get("invalid_ips");
		if (invalidIPStr != null && !"".equals(invalidIPStr))
		{
			/*分割无效IP*/
			String[] invalidIps = invalidIPStr.split(";");
			invalidInfos.addAll(Arrays.asList(invalidIps));
		}
		
		
		/*循环过滤IP*/
		List<String> rmValue = new ArrayList<String>();
		for(String invalidInfo:invalidInfos){
			for (String tmpIP : ips)
			{
				if(isNetWorkMatch(tmpIP, invalidInfo)){
					rmValue.add(tmpIP);
				}
			}
		}
		
		/*去除匹配到的IP*/
		List<String> rtValue = new ArrayList<String>();
		for (String tmpIP : ips)
		{
			if(!rmValue.contains(tmpIP)){
				rtValue.add(tmpIP);
			}
		}
		return rtValue;
	}
	
	
    /**  
     * 浮动IP过滤
     *   
     * @param finalIp 以";"分隔的IP串
     * @return 去除浮动IP后的IP串
     * @throws Exception 
     */  
    public String floatIpFilter(String finalIp) throws Exception{
    	// Float IPs are removed only when the string holds more than one entry. A lone IP is
    	// returned unchanged even if it is a float IP.
    	DCUtil dcUtil = DCFactory.getDcUtil();
    	/*判断是否存在";"*/
    	String[] ips = finalIp.split(";");
    	/*存在";"进行过滤浮动IP*/
    	if (ips.length > 1){
    		List<String> newIps = new ArrayList<String>();
    		List<String> floatIpList = dcUtil.getFloatIpList();
    		// An empty float list leaves the string as given.
    		if(!floatIpList.isEmpty()){/*浮动IP不为空*/
    			for(String ip : ips){
    				boolean isMatch = false;
    				for(String fip : floatIpList){/*进行比较*/
    					if(ip.equals(fip)){/*匹配*/
    						isMatch = true;
    					}
    				}
    				/*不匹配，加入新的IP列表*/
    				if(!isMatch){
    					newIps.add(ip);
    				}
    			}
    			if(newIps.isEmpty()){
    				throw new RuntimeException("经过浮动IP过滤后，IP列表为空");
    			}
    			/*转换成以";"进行分隔的IP串*/
    			finalIp = StringUtils.join(newIps, ";");
    		}
    	}
    	return finalIp;
    }  

}
