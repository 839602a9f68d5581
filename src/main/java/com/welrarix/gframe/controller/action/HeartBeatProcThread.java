/*
 * Tracks executor containers through heartbeat messages and keeps the controller's record of their
 * liveness and load in step with the database. On start, dispose restores the last-heartbeat times
 * from the database, reloads the per-container task limits and asks every known container to
 * report. It then loops over heartbeats, and about every seven seconds it runs executorProcess to
 * evict containers that have been silent for over two minutes. The static heatbeat map doubles as
 * a lock: heartbeat handling, eviction and StatusProcThread's status writes all synchronize on it.
 * Load saved in exeCache for an evicted container is replayed if that container returns without a
 * restart flag.
 */
package com.welrarix.gframe.controller.action;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.channel.ChannelFactory;
import com.welrarix.gframe.common.channel.DataChannel;
import com.welrarix.gframe.controller.action.schedule.ScheduleManager;
import com.welrarix.gframe.controller.service.LoadBalanceUtil;
import com.welrarix.gframe.controller.service.SQLCreateUtil;
import com.welrarix.gframe.controller.service.SqlDaoUtil;
import com.welrarix.gframe.controller.service.SqlExecuteCacheFactory;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.HeartBeatVO;
import com.welrarix.gframe.vo.MessageVO;
import com.welrarix.gframe.vo.TaskStatusVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

public class HeartBeatProcThread extends DataProcessThread {
	/**
	 * Values are local receipt times from System.currentTimeMillis(); a container is evicted once
	 * the current time minus its value exceeds 120000 ms.
	 */
	private static final Map<String, Long> heatbeat = new ConcurrentHashMap<String, Long>();// 容器编号 -> 最后一次心跳时间
	
	/**
	 * Replaced wholesale from the database by updateLoadConf; reads and refills both lock this
	 * map, so getExecutorTaskMaxNum never sees it half filled.
	 */
	private static final Map<String,Integer> loadConf = new HashMap<String,Integer>();// 容器编号 -> 最大任务数量
	
	/**
	 * Filled by executorProcess with a container's load just before the container is deleted; the
	 * entry is removed on that container's next heartbeat.
	 */
	private static final Map<String, Integer[]> exeCache = new HashMap<String, Integer[]>();// 已清理容器的生前负载


	// 心跳说明：
	// 第一步：启动时从数据库恢复心跳缓存，并通知所有容器报送心跳
	// 第二步：首先进行容器标识，如果新增容器则登记，如果是重启容器则清理任务并重建负载缓存，如果是正常运行容器则不用管
	// 第三步：定期清理超时未上报心跳的容器，并将其任务复位

	@Override
	public void dispose() {
		log.debug(this.getClass() + "线程启动!");

		boolean isRestartFlag = false;
		
		// If restoring from the database throws, the limits reload and the broadcast are skipped
		// as well, but the loop still starts with whatever the map holds.
		try {
			Map<String, Long> heatbeatMap = SqlDaoUtil.getHeatbeatMap();
			heatbeat.putAll(heatbeatMap);
			updateLoadConf();
			sendNotic();//刷新容器信息时，需要进行全网广播，让所有容器都报送心跳，这样才能刷新信息
		} catch (Exception e1) {
			log.error("查询心跳恢复心跳缓存失败", e1);
		}

		long time = System.currentTimeMillis();
		
		while (this.isStart()) {
			try {
				// Cleanup runs only between messages, so with an idle queue and one-second waits
				// the real interval is 7 to about 8 seconds.
				if ((System.currentTimeMillis() - time) > 7000L) {//每7秒清理一次
					executorProcess();
					updateLoadConf();
					time = System.currentTimeMillis();
				}
				
				Object obj = super.readData();
				if (obj == null) {
					SysHelper.waitIt(this, 1000L);
					continue;
				}
				String json = (String) obj;
				log.info("收到心跳json消息" + json);

				HeartBeatVO hbv = new HeartBeatVO();
				hbv.fromJson(json);
				// Replaces any sender time with the local receipt time, so eviction compares
				// readings from a single clock.
				hbv.setReporttime(System.currentTimeMillis());
				String md_id = hbv.getMd_id();
				long reporttime = hbv.getReporttime();
				isRestartFlag = hbv.isRestartFlag();
				
				// Held across the containsKey check and the put, so executorProcess cannot evict
				// this container halfway through its identification.
				synchronized (heatbeat) {
					// ======================1.容器标识及启动处理===========开始========================
					//内存中并没有登记本心跳的发送者，登记一下
					if (!heatbeat.containsKey(md_id)) {
						//新加的执行器
						String insertsql = SQLCreateUtil.createHeartBeatInsertSql(hbv);
						SqlExecuteCacheFactory.getInstance().addBatch(insertsql);
						SqlDaoUtil.insertLoadConf(md_id);
						//不是重启的执行器
						if(!isRestartFlag){//新加执行器，并且不是重启过来的，根据缓存恢复负载，没有缓存则负载为0
							//先看看内存中有没有缓存这个曾经存过的执行器的负载
							Integer[] exeAddNum = exeCache.remove(md_id);
							//取出并移除状态线程记录的负载
							Integer[] exeSubNum = StatusProcThread.getExeNum(md_id);
							
							Integer[] exeNum = new Integer[2];
							// Net load is the load saved at eviction minus the counts
							// StatusProcThread recorded since; e.g. saved {5,3} and recorded {2,1}
							// give {3,2}. Recorded counts with no saved load give {0,0}.
							if(exeAddNum!=null&&exeSubNum!=null){
								exeNum[0] = exeAddNum[0] - exeSubNum[0];
								exeNum[1] = exeAddNum[1] - exeSubNum[1];
							}else if(exeAddNum!=null){
								exeNum[0] = exeAddNum[0];
								exeNum[1] = exeAddNum[1];
							}else{
								exeNum[0] = 0;
								exeNum[1] = 0;
							}
							

							LoadBalanceUtil.recoverySingleExecutorToLoadBalanceContainer(md_id,exeNum);
						}
						
						
						// A restarting container that is not yet known gets a fresh load entry,
						// and any saved load is ignored.
						if (isRestartFlag) {
							LoadBalanceUtil.addExecutor(md_id);
							log.debug("新增容器["+md_id +"]");
						}
					} else {
						// 心跳中登记了重启,(之前已经在内存和数据库中登记过了)
						if (isRestartFlag) {
							log.debug("容器["+md_id +"]重启，清除负载缓并更新任务状态");
							//清理容器任务
							String updatesql = SQLCreateUtil.createTaskStatusUpdateSql(md_id);
							SqlExecuteCacheFactory.getInstance().addBatch(updatesql);
							//负载均衡内存清理
							LoadBalanceUtil.deleteExecutor(md_id);
							LoadBalanceUtil.addExecutor(md_id);
							log.debug("容器["+md_id +"]已更新任务状态、重建负载缓存");
						}
					}
					
					// ======================2.容器状态处理===========结束========================
					heatbeat.put(md_id, reporttime);
					// These run after every heartbeat, so saved load and recorded counts are used
					// at most once, by the first heartbeat after eviction.
					StatusProcThread.clearExeNum(md_id);
					exeCache.remove(md_id);
				}
				
				
				//更新心跳表
				String updatesql = SQLCreateUtil.createHeartBeatUpdateSql(hbv);
				SqlExecuteCacheFactory.getInstance().addBatch(updatesql);
				// Only restarts add a history row; the heartbeat table row is updated for every
				// message.
				if(isRestartFlag){
					String insertHisSql = SQLCreateUtil.createHeartBeatHisInsertSql(hbv);
					SqlExecuteCacheFactory.getInstance().addBatch(insertHisSql);
				}
				
			} catch (Exception e) {
				log.error("获取心跳信息失败"+ StringUtil.createExeptionStr(e));
			}
		}
	}

	
	
	
	
	/**
	 * @MethodName : sendNotic
	 * @Description : 向所有容器发送通知进行心跳信息上送
	 */
	private void sendNotic() {
		synchronized (heatbeat) {
			for (String key : heatbeat.keySet()) {
				MessageVO msg = new MessageVO();
				msg.setType(9);// 通知容器报送心跳
				DataChannel gmq = ChannelFactory.connect("REMOTE://MD_"
						+ key);
				try {
					gmq.writeData(msg.toJson());
				} catch (JSONException e) {
					log.error("向容器["+key+"]发送通知失败",e);
				}
				log.debug("已向容器["+key+"]发送通知报送心跳");
			}
		}
	}
	
	

	private void updateLoadConf() throws Exception {
		// If the database read throws, the lock is released before clear runs and the old limits
		// remain.
		synchronized (loadConf) {
			Map<String,Integer> lc = SqlDaoUtil.getLoadConf();
			loadConf.clear();
			loadConf.putAll(lc);
		}
	}

	/**
	 * 
	 * @MethodName : executorProcess 
	 * @Description : 清理数据库中过期心跳的容器，同时将对应的任务复位
	 */
	private void executorProcess() throws Exception {
		Map<String, Long> heatbeatMap = getMdInfo();
		// heatbeatMap is the same object as heatbeat, so this shares the lock taken for each
		// heartbeat and by StatusProcThread.
		synchronized (heatbeatMap) {
			long curTime = System.currentTimeMillis();
			List<String> delKey = new ArrayList<String>();
			
			//取出每个执行器的最后一次心跳时间
			//如果时间过期，将执行器进行负载缓存，随后将对应任务复位
			//复位后，再将执行器删除
			//记录过期容器
			for(String key:heatbeatMap.keySet()){
				// E.g. a last heartbeat at 0 and a current time of 125000 give 125000 > 120000, so
				// the container is evicted; exactly 120000 is kept.
				if((curTime-heatbeatMap.get(key))>120000L) {
					log.debug("容器["+key +"]两分钟没有上报心跳，已挂死，开始清理容器");
					
					//查询容器上的任务并复位任务状态
					List<String> taskIdList = SqlDaoUtil.getTaskIdList(key);
					String updatesql = SQLCreateUtil.createTaskStatusUpdateSql(key);
					SqlExecuteCacheFactory.getInstance().addBatch(updatesql);

					// 删除心跳表
					String deleteSql = SQLCreateUtil.createDeleteHeartBeatSql(key);
					SqlExecuteCacheFactory.getInstance().addBatch(deleteSql);
					
					// 删除最大任务数量表
					SqlDaoUtil.deleteLoadConf(key);
					
					//计算对应的执行器的负载并缓存
					Integer[] exeLoad = LoadBalanceUtil.recoverySingleExecutorToLoadBalanceContainer(key);
					exeCache.put(key, exeLoad);
					log.debug("容器["+key +"]删除前记录生前负载["+exeLoad+"]");
					
					//删除负载缓存
					LoadBalanceUtil.deleteExecutor(key);
					

					// Each task is reported to ScheduleManager with result -1, the value
					// StatusProcThread also treats as failure.
					for(String taskId:taskIdList){
						TaskStatusVO taskStatus = new TaskStatusVO();
						taskStatus.setTaskid(taskId);
						taskStatus.setResult(-1);
						ScheduleManager.noticeStatus(taskStatus);// 以失败状态通知调度管理器
					}
					log.debug("容器["+key +"]已更新任务状态、心跳表删除、任务配置删除、更新负载缓存");
					
					delKey.add(key);
				}
			}
			//开始清理过期容器
			if(delKey.size()>0){
				for(String key:delKey){
					heatbeatMap.remove(key);
				}
			}
		}
	}

	public static Map<String, Long> getMdInfo() {
		return heatbeat;
	}
	
	
	/**
	 * An id absent from loadConf yields null, and unboxing it to int throws NullPointerException.
	 */
	public static int getExecutorTaskMaxNum(String mdId) {
		synchronized (loadConf) {
			return loadConf.get(mdId);
		}
	}

}
