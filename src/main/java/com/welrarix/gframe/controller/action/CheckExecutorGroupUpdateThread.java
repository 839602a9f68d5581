/*
 * Pushes executor group membership from the database to running executors. Each pass of dispose
 * first answers resend requests read from a StrDataStore channel. It then builds an
 * executor-to-groups map from SqlDaoUtil and compares it with the static exeToGroup cache for each
 * executor DCUtil lists. Where the two differ, sendMessage delivers a type 12 message. The cache
 * is then rebuilt under its lock and the loop waits 60 seconds.
 */
package com.welrarix.gframe.controller.action;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.common.socketmq.data.StrDataStore;
import com.welrarix.gframe.controller.service.SqlDaoUtil;
import com.welrarix.gframe.executor.process.GetCacheFromConProcesser;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.MessageVO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定期检查数据库中分组是否有变化，如果有变化通知相应上次登陆的容器
 */
public class CheckExecutorGroupUpdateThread extends DataProcessThread {
	/**
	 * Group sets sent on the last check, keyed by executor server name and shared by every
	 * instance. It is rebuilt each pass, so it holds only executors that are listed and have
	 * groups in the database.
	 */
	private static Map<String, Set<String>> exeToGroup =  new HashMap<String, Set<String>>();
	
	/**
	 * Returns null when the store yields no list; otherwise it returns the distinct non-blank
	 * exe_name values. A message that is not valid JSON, or that lacks exe_name, is logged and
	 * skipped.
	 */
	private Set<String> readGetExeGroupRequest(){
		StrDataStore sds = StrDataStore.getInstance();
		List<String> list = sds.get(GetCacheFromConProcesser.ExeGroupInfoChannel,100);
		if(list==null)
			return null;
		Set<String> set = new HashSet<String>();
		for(String msg:list){
			try {
				JSONObject obj = new JSONObject(msg);
				String exe_name = obj.getString("exe_name");
				if(StringUtils.isNotBlank(exe_name)){
					if(!set.contains(exe_name))
						set.add(exe_name);
				}
			} catch (JSONException e) {
				log.error("from msg["+msg+"] to JsonObject fail",e);
			}
		}
		log.info("need to reSend the new exeGroup info exe_names["+set.toString()+"]");
		return set;
	}
	
	/**
	 * Sends each named executor the set cached under its server name, so it repeats the last
	 * check's result without querying the database. A failed send is logged, and the remaining
	 * names are still processed.
	 */
	private void reSendExes(Set<String> needReSendExes) throws Exception{
		for(String exeName : needReSendExes){
			DCUtil dcUtil;
			dcUtil = DCFactory.getDcUtil();
			ExecutorDataVO exeData = dcUtil.getExecutorData(exeName);
			Set<String> set = exeToGroup.get(exeData.getServerName());
			log.info("reSend exe["+exeName+"] groupMsg["+set+"]");
			try {
				sendMessage(exeName, set);
			} catch (Exception e) {
				log.error("sendMessage to exe["+exeName+"] set["+set+"]fail",e);
			}
		}
	}

	@Override
	public void dispose() {
		while(isStart()){
			//接收获取容器分组的mq通知
			try{
				Set<String> needReSendExes = readGetExeGroupRequest();
				if(needReSendExes!=null&&needReSendExes.size()>0){
					reSendExes(needReSendExes);
				}				
			}
			
			catch (Exception e) {
				log.error(" dipose needReSendExes fail",e);
			}catch (Error e) {
				log.error("dipose needReSendExes fail！",e);
				SysHelper.waitIt(this,2000);
			}
			
			
			try {
				log.debug("开始检测容器分组情况");
				Map<String, List<String>> exeGroupInfo = SqlDaoUtil.getExecutorGroupInfo();
				
				// Inverts group to executors into executor to groups. For example, {G1:[E1,E2],
				// G2:[E1]} becomes {E1:{G1,G2}, E2:{G1}}.
				Map<String, Set<String>> map =  new HashMap<String, Set<String>>();
				for(String groupName:exeGroupInfo.keySet()){
					
					List<String> exeGroup = exeGroupInfo.get(groupName);
					for(String exeName:exeGroup ){
						if(map.containsKey(exeName)){
							Set<String> set = map.get(exeName);
							set.add(groupName);
						}else{
							Set<String> set = new HashSet<String>();
							set.add(groupName);
							map.put(exeName, set);
						}
					}
				}
				
				for(String exeName:map.keySet()){
					Set<String> set = map.get(exeName);
					log.debug("容器名称"+exeName);
					for(String groupName: set){
						log.debug("容器包含组"+groupName);
					}
				}
				
				
				DCUtil dcUtil = DCFactory.getDcUtil();
				List<String> executorList = dcUtil.getExecutorList();
				synchronized (exeToGroup) {
					
					
					for(String executorName:executorList){
						ExecutorDataVO exeData = dcUtil.getExecutorData(executorName);
						String exeName = exeData.getServerName();
						log.debug("容器["+exeName+"]检测");
						// With equal sizes, removing every new name from the cached set leaves it
						// empty only when the sets match. Cached {A,B} against new {A,C} leaves
						// {B}, so a message is sent. The removal changes the cached set, which the
						// rebuild below discards.
						if(exeToGroup.containsKey(exeName)&&map.containsKey(exeName)){
							Set<String> g1 = exeToGroup.get(exeName);
							Set<String> g2 = map.get(exeName);
							if(g1.size()==g2.size()){
								for(String name:g2){
									g1.remove(name);
								}
								if(g1.size()>0){
									sendMessage(executorName,g2);
								}
							}else{
								sendMessage(executorName,g2);
							}
						}else if(exeToGroup.containsKey(exeName)
								&&!map.containsKey(exeName)){
							//cache有 库中无 清空cache
							sendMessage(executorName,null);
						}else if(!exeToGroup.containsKey(exeName)
								&&map.containsKey(exeName)){
							//cache无 库中有 刷新cache
							sendMessage(executorName,map.get(exeName));
						}
					}
					
					
					
					
					// The rebuild comes from the current database map. An executor that drops out
					// and later returns is therefore treated as new and receives its full group
					// list.
					exeToGroup.clear();		
					for(String executorName:executorList){
						ExecutorDataVO exeData = dcUtil.getExecutorData(executorName);
						String exeName = exeData.getServerName();
						if(map.containsKey(exeName)){
							Set<String> set = map.get(exeName);
							exeToGroup.put(exeName, set);
						}
					}
				}
				
				SysHelper.waitIt(this,60000);
			} catch (Exception e) {
				log.error("检测容器组更新信息失败",e);
				SysHelper.waitIt(this,60000);
			}catch (Error e) {
				log.error("检测容器组更新信息失败",e);
				SysHelper.waitIt(this,2000);
			}
		}

	}

	
	
	private void sendMessage(String exeName, Set<String> groups) throws Exception {
		DCUtil dcUtil = DCFactory.getDcUtil();
		ExecutorDataVO exeData = dcUtil.getExecutorData(exeName);
		if(exeData==null){
			log.debug("容器["+exeName+"]没有启动，放弃通知组更新["+groups+"]");
			return ;
		}
		log.debug("发送更新容器["+exeName+"]组信息["+groups+"]");
		String socketServerIp = IPConfigCache
				.getInstance().getIP(
						exeData.getIp(),
						exeData.getSocketServerPort(),
						exeData.getId());
		int socketServerPort = exeData.getSocketServerPort();
		JsonQueueFactory jsonQueueFactory = JsonQueueFactory
				.getInstance();			
		JsonQueueClient client = jsonQueueFactory
			.getQueueClient(
					socketServerIp,
					socketServerPort,
					"REMOTE://MD_"
					+ exeName);
		MessageVO msg = new MessageVO();
		msg.setType(12);
		if(groups!=null){
			int i=0;
			for(String group:groups)
				msg.addMsgPara("group"+i++,group);
		}				
		client.writeData(msg.toJson());
		
		
	}

}
