/*
 * Decides, on the controller node with the smallest id, how the active scheduled policies in the
 * config database are spread across controllers. policyDC first finds or reuses the smallest-id
 * node. On that node only, it asks isChangePolicy (row count and latest update time) and
 * isChangeController (controller list snapshot) whether anything changed; on a change it loads
 * policies with getEffectivePolicy and passes them to getPolicyDCResult. That method groups
 * policies by period, caps each controller at an even share per period, and keeps a policy on its
 * previous controller where possible. Counters, snapshot and assignment map live in the one shared
 * instance, so each result depends on earlier policyDC calls.
 */
package com.welrarix.gframe.controller.service;

import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.ControllerDataVO;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.db.SqlUtil;
import com.welrarix.gframe.vo.PolicyVO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 策略宏观分配实现类
 * @ClassName: PolicyDCUtil
 * @Description: 策略宏观调度，保证每个Controller处理的策略类似
 */
public class PolicyDCUtil {
	protected Log log = LogFactory.getFactory().getInstance(this.getClass());
	private static PolicyDCUtil policyDCUtil;
	private DCUtil dcUtil;
	private String nodeName;
	
	/**
	 * Creates the assignment map before anything else, so it exists even if fetching the DC helper
	 * or node name throws; in that case the error is only logged and dcUtil and nodeName stay
	 * unset.
	 */
	private PolicyDCUtil(){
		policyControllerAddr=new HashMap<String,String>();
		try {
			dcUtil = DCFactory.getDcUtil();
			nodeName = DCFactory.getNodeName();
		} catch (Exception e) {
			log.error("初始化DC工具异常", e);
		}
	}
	
	/**
	 * 单例模式获取策略宏观调度实例
	 * @Title: getInstance
	 * @return
	 */
	public static PolicyDCUtil getInstance(){
		// Lazily builds the single instance on first call; later calls return the same object,
		// whose fields carry state between policyDC calls.
		if(policyDCUtil==null){
			policyDCUtil = new PolicyDCUtil();
		}
		return policyDCUtil;
	}
	
	//最小节点名称
	private String minIDName = null;
	//最小节点id
	private Long minID = null;
	//是否为最小节点
	private boolean isminID = false;
	//上次更新时间
	private long lastUpdateTime = 0l;
	//上次处理策略数目
	private int policyNum = 0;
	//获取的Controller信息backup
	private List<String> controllerNamesSnapshot;
	//策略与Controller对应关系
	private Map<String,String> policyControllerAddr;
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	/**
	 * 只有ID最小的节点进行分配：策略或Controller有变化时重新分配，
	 * 返回各Controller对应的策略ID；无变化时返回null，非最小节点返回null
	 */
	public Map<String,List<String>> policyDC(){
		// The cached smallest node is reused while it still exists. Otherwise every controller is
		// scanned and the lowest id wins, e.g. ids 7, 3, 5 give minID 3; ties keep the first one
		// listed.
		if(minIDName==null || minID==null || dcUtil.isExistController(minIDName, minID)==false){
			minID=Long.MAX_VALUE;
			List<String> controllerNames = dcUtil.getControllerList();
			for(String controllerName:controllerNames){
				ControllerDataVO controllerData = dcUtil.getControllerData(controllerName);
				Long tmpID=controllerData.getId();
				if(tmpID<minID){
					minID = tmpID;
					minIDName = controllerName;
				}
			}
			// Only the node whose own name matches the smallest-id controller does the
			// distribution; all other nodes fall through to return null.
			if(nodeName.equals(minIDName)){
				isminID=true;
			}else{
				isminID=false;
			}
		}
		
		log.info("最小节名称："+minIDName+" ID:"+minID+" 本节点名称："+nodeName+" 是否最小节点："+isminID);
		
		if(isminID==true){
			Map<String,List<String>> policyDCResult=null;
			// Short-circuit evaluation means isChangeController runs, and refreshes its snapshot,
			// only when isChangePolicy returns false.
			if(isChangePolicy() || isChangeController()){
				List<PolicyVO> policyVOs = getEffectivePolicy();
				List<String> controllerNames = dcUtil.getControllerList();
				// With no active policies, every current controller is still returned with an
				// empty list, so each one learns it has nothing to run.
				if(policyVOs.size()==0){
					policyDCResult=new HashMap<String,List<String>>();
					for(String controllerName : controllerNames){
						policyDCResult.put(controllerName, new ArrayList<String>());
					}
					return policyDCResult;
				}
				// Also rewrites the policyControllerAddr field in place, which the next
				// redistribution uses as the previous placement.
				policyDCResult = getPolicyDCResult(policyVOs, controllerNames,policyControllerAddr);
			}
			return policyDCResult;
		}
		return null;
	}
	
	/**
	 * Controller数目不变情况：如果策略发生变更，同一周期下策略不能覆盖到所有Controller
	 * 策略需要分发到其他Controller
	 * @param policyVOs
	 * @return
	 */
	private Map<String,List<String>> getPolicyDCResult(List<PolicyVO> policyVOs, List<String> controllerNames,Map<String,String> policyControllerAddr){
		Map<String,String> policyControllerAddrTmp=new HashMap<String,String>();
		Map<String,List<String>> result=new HashMap<String,List<String>>();
		// Every controller is put in the result first, so controllers that receive no policy still
		// appear with an empty list.
		for(String controllerName : controllerNames){
			List<String> policyIds = result.get(controllerName);
			if(policyIds==null){
				policyIds= new ArrayList<String>();
			}
			result.put(controllerName, policyIds);
		}
		// The period in milliseconds is only a grouping key here; policies with equal periods
		// share one group and one per-controller cap.
		Map<Long,List<PolicyVO>> tmpPolicyGroupByPeriod=new HashMap<Long,List<PolicyVO>>();
		for(PolicyVO policyVO : policyVOs){
			Long period = getPeriod(policyVO.getCycle_regular());
			List<PolicyVO> tmpPolicyVOs = tmpPolicyGroupByPeriod.get(period);
			if(tmpPolicyVOs==null){
				tmpPolicyVOs=new ArrayList<PolicyVO>();
			}
			tmpPolicyVOs.add(policyVO);
			tmpPolicyGroupByPeriod.put(period, tmpPolicyVOs);
		}
		
		// notFullControllers is the queue to draw from, fullControllers holds controllers that
		// reached the cap in the current period, and tmpControllers holds those filled in earlier
		// periods, waiting at the back of the queue.
		List<String> fullControllers=new ArrayList<String>();
		List<String> notFullControllers=new ArrayList<String>();
		List<String> tmpControllers=new ArrayList<String>();
		notFullControllers.addAll(controllerNames);
		//按照周期循环
		for(Long periodtmp : tmpPolicyGroupByPeriod.keySet()){
			//用于存放当前周期下每台机器的策略个数
			Map<String,Integer> controllerPolicyNumTmp=new HashMap<String,Integer>();
			List<PolicyVO> tmpPolicyVOs=tmpPolicyGroupByPeriod.get(periodtmp);
			
			Integer policyTmpNum = tmpPolicyVOs.size();
			Integer controllerNum = controllerNames.size();
			Integer controllerGetNumEnv;
			// Cap is the ceiling of policies over controllers: 5 policies on 2 controllers give 3,
			// while 4 give 2.
			if(policyTmpNum%controllerNum==0){
				controllerGetNumEnv = policyTmpNum/controllerNum;
			}else{
				controllerGetNumEnv = policyTmpNum/controllerNum+1;
			}
			
			//逐渐遍历当前周期中的流程
			for(PolicyVO tmpPolicyVO : tmpPolicyVOs){
				// Once every queued controller is full, the ones filled in earlier periods are put
				// back and the holding list is emptied.
				if(notFullControllers.size()==0){
					notFullControllers.addAll(tmpControllers);
					tmpControllers.clear();
				}
				String policyId = tmpPolicyVO.getPolicy_id();
				String tmpControllerName = null;
				//获取上个周期中该流程所在Controller,并判断该流程是否属于对应Controller的流程
				tmpControllerName = policyControllerAddr.get(policyId);
				// A policy stays on the controller it had last time if that controller is still
				// listed; otherwise it goes to the head of the queue.
				if(tmpControllerName==null || controllerNames.contains(tmpControllerName)==false){
					tmpControllerName = notFullControllers.get(0);
				}
				//判断该机器是否已经超过平均流程数+1
				Integer tmpPolicyNum = controllerPolicyNumTmp.get(tmpControllerName);
				if(tmpPolicyNum==null){
					tmpPolicyNum=1;
				}else{
					tmpPolicyNum=tmpPolicyNum+1;
				}
				// Counts are per period, so going over the cap sends the policy to the head of the
				// queue and counts it there instead.
				if(tmpPolicyNum>controllerGetNumEnv){
					tmpControllerName = notFullControllers.get(0);
					//再次更新机器队列
					tmpPolicyNum = controllerPolicyNumTmp.get(tmpControllerName);
					if(tmpPolicyNum==null){
						tmpPolicyNum=1;
					}else{
						tmpPolicyNum=tmpPolicyNum+1;
					}
				}
				//存放流程和机器对应关系
				controllerPolicyNumTmp.put(tmpControllerName, tmpPolicyNum);
				policyControllerAddrTmp.put(policyId, tmpControllerName);
				List<String> policyIds=result.get(tmpControllerName);
				policyIds.add(policyId);
				result.put(tmpControllerName, policyIds);
				//判断该机器是否已经到达平均流程数
				if(tmpPolicyNum.intValue()==controllerGetNumEnv.intValue()){
					notFullControllers.remove(tmpControllerName);
					fullControllers.add(tmpControllerName);
				}
			}
			//该周期的机器用完，加入队列结尾
			tmpControllers.addAll(fullControllers);
			fullControllers.clear();
			controllerPolicyNumTmp.clear();
		}
		// Replaces the contents rather than the reference, because the caller passed its own field
		// and keeps using that map.
		policyControllerAddr.clear();
		policyControllerAddr.putAll(policyControllerAddrTmp);
		return result;
	}
	
	/**
	 * 获取有效的策略信息
	 * @return
	 */
	private List<PolicyVO> getEffectivePolicy() {
		//需要按照POLICY_ID，CYCLE_REGULAR， UPDATE_TIME分类
		String sql = "select policy_ID,CYCLE_REGULAR,UPDATE_TIME  from DAL_SCHEDULE_INFO where hang=0  group by policy_ID,CYCLE_REGULAR,UPDATE_TIME  order by UPDATE_TIME desc ";
		// GROUP BY merges rows equal in all three columns, so a policy id with two different cycle
		// or update values comes back as two entries.
		List<PolicyVO> policyVOs=new ArrayList<PolicyVO>();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = SqlUtil.getInstance().getCon("config_db");
			stmt = conn.createStatement();		
			rs = stmt.executeQuery(sql);
			while (rs.next()){
				PolicyVO policyVOtmp = new PolicyVO();
				policyVOtmp.setPolicy_id(rs.getString("policy_id"));
				policyVOtmp.setCycle_regular(rs.getString("cycle_regular"));
				policyVOtmp.setUpdateTime(rs.getTimestamp("UPDATE_TIME"));
				policyVOs.add(policyVOtmp);
			}
		} catch (Exception e) {
			log.error("查询周期策略信息失败:conn="+conn+","+StringUtil.createExeptionStr(e), e);
			// Returns null rather than an empty list when the query fails; the connection,
			// statement and result set are still closed in finally.
			return null;
		} finally{
			SqlUtil.getInstance().close(conn, stmt, rs);
		}
		return policyVOs;
	}

	/**
	 * 是否需要更换策略
	 * @return
	 */
	private  boolean isChangePolicy() {
		Connection conn = null;
		String countSql="SELECT count(*),max(UPDATE_TIME) FROM DAL_schedule_INFO where hang=0";
		Statement countStmt = null;
		ResultSet countRs =null;
		// Baseline is 0 rows and time 0, so a first call on an empty table reports no change.
		boolean changeFlag=true;
		try {
			conn = SqlUtil.getInstance().getCon("config_db");
			countStmt = conn.createStatement();
			countRs = countStmt.executeQuery(countSql);
			int tmpRsNum=0; 
			long tmpUpdateTime=0;
			if(countRs.next()){
				tmpRsNum=countRs.getInt(1);
				
				Timestamp timestamp = countRs.getTimestamp(2);
				// MAX over no rows yields SQL NULL, treated as time 0.
				if(timestamp==null){
					tmpUpdateTime=0;
				}else{
					tmpUpdateTime=timestamp.getTime();
				}
			}
			// Counts as unchanged only when the count matches and the newest update is not later.
			// For example, with 5 stored and now 6 rows, it stores 6 and the new time and reports
			// true.
			if(tmpRsNum==policyNum && tmpUpdateTime<=lastUpdateTime){
				changeFlag=false;
			}else{
				policyNum=tmpRsNum;
				lastUpdateTime=tmpUpdateTime;
				changeFlag=true;
			}
		} catch (Exception e) {
			log.error("查询数据信息失败:conn="+conn+",sql="+countSql+","+StringUtil.createExeptionStr(e), e);
			// A query failure reports no change and leaves the stored count and time as they were,
			// so the next successful query compares against the older values.
			return false;
		} finally{
			SqlUtil.getInstance().close(conn, countStmt, countRs);
		}
		return changeFlag;
	}
	
	/**
	 * 是否由Controller增减
	 * @return
	 */
	private boolean isChangeController() {
		List<String> controllerNames = dcUtil.getControllerList();
		// First call stores the list and reports a change.
		if(controllerNamesSnapshot == null){
			controllerNamesSnapshot = controllerNames;
			return true;
		}
		// A different size is a change, e.g. 2 controllers stored and 3 now listed.
		if(controllerNames.size()!=controllerNamesSnapshot.size()){
			controllerNamesSnapshot = controllerNames;
			return true;
		}
		// With equal sizes, any stored name missing from the new list is a change; same names in
		// another order are not.
		if(controllerNames.containsAll(controllerNamesSnapshot)==false){
			controllerNamesSnapshot = controllerNames;
			return true;
		}
		return false;
	}	
		
	/**
	 * 获取策略周期
	 * @Title: getPeriod
	 * @param cycleRegular
	 * @return
	 */
	private long getPeriod(String cycleRegular){
		// The cycle string is comma separated. The first field selects where the period sits:
		// index 6 when it is 2, index 3 when it is 1.
		String[] strs = cycleRegular.split(",");
		String periodField = "min";
		String periodStr = null;
		//检查是重复周期
		if("2".equals(strs[0])){
			periodStr = strs[6];
		//检查是周期循环
		}else if("1".equals(strs[0])){
			periodStr = strs[3];
		}
		// The period is a count with an optional unit after an underscore; with no unit, minutes
		// are assumed. For example, "1_min" gives 60000 and "5" gives 300000.
		String[] pers = periodStr.split("_");
		Integer period;
		if(pers.length == 1){
			period  = Integer.parseInt(periodStr);
		}else{
			period  = Integer.parseInt(pers[0]);
			periodField=pers[1];
		}
		
		long time = 0l;
		if("sec".equals(periodField)){
			time = period*1000;
		}else if("min".equals(periodField)){
			time = period*60*1000;
		}else if("hour".equals(periodField)){
			time = period*60*60*1000;
		}else if("day".equals(periodField)){
			time =  period*24*60*60*1000;
		}else if("week".equals(periodField)){
			time = period*7*24*60*60*1000;
		}else if("mon".equals(periodField)){
			// mon ignores the count and always gives one day in milliseconds; any unit not listed
			// leaves the result at 0.
			time = 24*60*60*1000;
		}
		return time;
	}

	/**
	 * Runs the same distribution steps outside the class state, using fixed sample data and the
	 * static getPeriodtest, and prints the result.
	 */
	public static void main(String[] args) throws Exception{
		
		List<PolicyVO> policyVOs=new ArrayList<PolicyVO>();
			PolicyVO vo = new PolicyVO();
			vo.setPolicy_id("test1-test4_ins_1469761720510");
			vo.setFlow_ins_id("test1-test4_ins");
			// Field 0 is 2, so field 6, 1_min, is read as the period, giving 60000.
			vo.setCycle_regular("2,2016-07-29 11:05:00,,time,2016-07-29 11:05:00,,1_min,0,0,1");
			policyVOs.add(vo);
			
		List<String> controllerNames=new ArrayList<String>();
		controllerNames.add("conA");
		controllerNames.add("conB");
		Map<String,String> policyControllerAddr=new HashMap<String,String>();
		// The previous controller is not among conA and conB, so the policy goes to the queue head
		// conA. With a cap of 1 the printed result holds only conA.
		policyControllerAddr.put("test1-test4_ins_1469761720510", "conC");
		Map<String,String> policyControllerAddrTmp=new HashMap<String,String>();
		// Unlike getPolicyDCResult, controllers are not pre-filled here, so a controller with no
		// policy is missing from the printed map.
		Map<String,List<String>> result=new HashMap<String,List<String>>();
		Map<Long,List<PolicyVO>> tmpPolicyGroupByPeriod=new HashMap<Long,List<PolicyVO>>();
		for(PolicyVO policyVO : policyVOs){
			Long period = getPeriodtest(policyVO.getCycle_regular());
			List<PolicyVO> tmpPolicyVOs = tmpPolicyGroupByPeriod.get(period);
			if(tmpPolicyVOs==null){
				tmpPolicyVOs=new ArrayList<PolicyVO>();
			}
			tmpPolicyVOs.add(policyVO);
			tmpPolicyGroupByPeriod.put(period, tmpPolicyVOs);
		}
		
		List<String> fullControllers=new ArrayList<String>();
		List<String> notFullControllers=new ArrayList<String>();
		List<String> tmpControllers=new ArrayList<String>();
		notFullControllers.addAll(controllerNames);
		//按照周期循环
		for(Long periodtmp : tmpPolicyGroupByPeriod.keySet()){
			//用于存放当前周期下每台机器的策略个数
			Map<String,Integer> controllerPolicyNumTmp=new HashMap<String,Integer>();
			List<PolicyVO> tmpPolicyVOs=tmpPolicyGroupByPeriod.get(periodtmp);
			
			Integer policyTmpNum = tmpPolicyVOs.size();
			Integer controllerNum = controllerNames.size();
			Integer controllerGetNumEnv;
			if(policyTmpNum%controllerNum==0){
				controllerGetNumEnv = policyTmpNum/controllerNum;
			}else{
				controllerGetNumEnv = policyTmpNum/controllerNum+1;
			}
			
			//逐渐遍历当前周期中的流程
			for(PolicyVO tmpPolicyVO : tmpPolicyVOs){
				if(notFullControllers.size()==0){
					notFullControllers.addAll(tmpControllers);
					tmpControllers.clear();
				}
				String policyId = tmpPolicyVO.getPolicy_id();
				String tmpControllerName = null;
				//获取上个周期中该流程所在Controller,并判断该流程是否属于对应Controller的流程
				tmpControllerName = policyControllerAddr.get(policyId);
				if(tmpControllerName==null || controllerNames.contains(tmpControllerName)==false){
					tmpControllerName = notFullControllers.get(0);
				}
				//判断该机器是否已经超过平均流程数+1
				Integer tmpPolicyNum = controllerPolicyNumTmp.get(tmpControllerName);
				if(tmpPolicyNum==null){
					tmpPolicyNum=1;
				}else{
					tmpPolicyNum=tmpPolicyNum+1;
				}
				if(tmpPolicyNum>controllerGetNumEnv){
					tmpControllerName = notFullControllers.get(0);
					//再次更新机器队列
					tmpPolicyNum = controllerPolicyNumTmp.get(tmpControllerName);
					if(tmpPolicyNum==null){
						tmpPolicyNum=1;
					}else{
						tmpPolicyNum=tmpPolicyNum+1;
					}
				}
				//存放流程和机器对应关系
				controllerPolicyNumTmp.put(tmpControllerName, tmpPolicyNum);
				policyControllerAddrTmp.put(policyId, tmpControllerName);
				List<String> policyIds=result.get(tmpControllerName);
				if(policyIds==null){
					policyIds=new ArrayList<String>();
				}
				policyIds.add(policyId);
				result.put(tmpControllerName, policyIds);
				//判断该机器是否已经到达平均流程数
				if(tmpPolicyNum.intValue()==controllerGetNumEnv.intValue()){
					notFullControllers.remove(tmpControllerName);
					fullControllers.add(tmpControllerName);
				}
			}
			//该周期的机器用完，加入队列结尾
			tmpControllers.addAll(fullControllers);
			fullControllers.clear();
			controllerPolicyNumTmp.clear();
		}
		policyControllerAddr.clear();
		// Only the local variable is reassigned; nothing outside main sees the new mapping.
		policyControllerAddr=policyControllerAddrTmp;
		System. out.println(result);
	
	}
	
	/**
	 * 获取策略周期
	 * @Title: getPeriodtest
	 * @param cycleRegular
	 * @return
	 */
	private static long getPeriodtest(String cycleRegular){
		// Static copy of getPeriod, so main can compute periods without an instance or a DC
		// connection.
		String[] strs = cycleRegular.split(",");
		String periodField = "min";
		String periodStr = null;
		//检查是重复周期
		if("2".equals(strs[0])){
			periodStr = strs[6];
		//检查是周期循环
		}else if("1".equals(strs[0])){
			periodStr = strs[3];
		}
		String[] pers = periodStr.split("_");
		Integer period;
		if(pers.length == 1){
			period  = Integer.parseInt(periodStr);
		}else{
			period  = Integer.parseInt(pers[0]);
			periodField=pers[1];
		}
		
		long time = 0l;
		if("sec".equals(periodField)){
			time = period*1000;
		}else if("min".equals(periodField)){
			time = period*60*1000;
		}else if("hour".equals(periodField)){
			time = period*60*60*1000;
		}else if("day".equals(periodField)){
			time =  period*24*60*60*1000;
		}else if("week".equals(periodField)){
			time = period*7*24*60*60*1000;
		}else if("mon".equals(periodField)){
			time = 24*60*60*1000;
		}
		return time;
	}

}
