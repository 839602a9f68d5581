/*
 * Runs one consumer loop that drains a static message queue, filled by addMessageVO, and
 * dispatches each message by its numeric type. The types handled are subflow completion, heartbeat
 * release, executor group update and local IP switch. Subflow components are registered by policy
 * id through addSubFlow before their completion message arrives, and subFlowProcess takes the
 * entry out and wakes the caller waiting on it. Every Exception and Error is logged and followed
 * by a pause, so a failing message does not end the loop.
 */
package com.welrarix.gframe.executor.process;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.executor.component.SubFlowInterface;
import com.welrarix.gframe.executor.process.zk.GetGroupTaskProcesser;
import com.welrarix.gframe.util.AddIpUtil;
import com.welrarix.gframe.util.SysInfoAuto;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.MessageVO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;

public class MessageProcesser extends DataProcessThread {
    private static Log log = LogFactory.getFactory().getInstance(MessageProcesser.class);
    /**
     * Unbounded queue shared by all producers: add does not block, and poll returns null when the
     * queue is empty, which dispose treats as a cue to pause.
     */
    private static LinkedBlockingQueue<MessageVO> msgQ = new LinkedBlockingQueue<>();

    public static void addMessageVO(MessageVO msg) {
        msgQ.add(msg);
    }

    public static MessageVO getMessageVO() {
        return msgQ.poll();
    }

    public static int getMsgQSize() {
        return msgQ.size();
    }

    /**
     * An entry lives from addSubFlow until the matching type-5 message removes it. A second
     * addSubFlow with the same policyId replaces the earlier component.
     */
    private static Map<String, SubFlowInterface> subFlowComMap = new HashMap<String, SubFlowInterface>();

    public static Map<String, SubFlowInterface> getSubFlowComMap() {
        return subFlowComMap;
    }

    public static void addSubFlow(String policyId, SubFlowInterface com1) {
        subFlowComMap.put(policyId, com1);
    }

    @Override
    public void dispose() {
        // The loop does not check the start state, so it runs for the life of the thread; messages
        // of any other type are taken off the queue and dropped.
        while (true) {
            try {
                MessageVO msg = getMessageVO();
                if (msg == null) {
                    SysHelper.waitIt(this, 2000L);
                    continue;
                }
                if (msg.getType() == 5) {
                    subFlowProcess(msg);
                }else if(msg.getType() == 9){
                	releaseHeartBeat();
                }else if(msg.getType() == 12){
                    executorGroupProcess(msg);
                }else if(msg.getType() == 15){
                	ipChangeProcess(msg);
                }
            } catch (Exception e) {
                log.debug("消息处理异常", e);
                SysHelper.waitIt(this, 2000L);
            } catch (Error e) {
                try {
                    log.error("消息处理异常", e);
                    SysHelper.waitIt(this, 2000L);
                } catch (Exception e1) {
                    log.error("消息处理异常", e1);
                }
            }
        }
    }

    private void ipChangeProcess(MessageVO msg) throws Exception {
    	log.debug("收到IP切换消息:"+msg.toJson());
    	String ip = msg.getMsgPara("IP");
    	
    	if(ip ==null||"".equals(ip)){
    		log.warn("IP切换消息中IP为空");
    		return;
    	}
    	log.debug("准备调用本地脚本切换IP["+ip+"]");
    	try {
			AddIpUtil.addIPUtil(ip); 
    		// After the script runs, the address is probed every 3 seconds. The elapsed check
    		// comes after each wait, so the 15000 ms limit is passed around the fifth wait, which
    		// leaves roughly four probes.
    		long start = System.currentTimeMillis();
    		String cfgIp = null;
    		while(true){
    			SysHelper.waitIt(this, 3000l);
    			if(System.currentTimeMillis()-start>1000*15){
    				log.warn("IP切换超过15秒没有生效，退出");
    				return;
    			}
    			cfgIp = SysInfoAuto.getIP();
    			if(cfgIp.indexOf(ip)>-1){
    				break;
    			}
    		}

			log.debug("IP["+ip+"]已切换至本机["+cfgIp+"]");
			DCUtil dcUtil = DCFactory.getDcUtil();
			ExecutorDataVO exe = dcUtil.getExecutorData(DCFactory.getNodeName());
			exe.setIp(cfgIp);
		} catch (Exception e) {
			log.error("本地IP["+ip+"]切换异常",e);
		}
	}

	private void executorGroupProcess(MessageVO msg) throws JSONException {
    	log.debug("收到容器分组消息:"+msg.toJson());
    	
    	Map<String,String> map = msg.getMsgParas();
    	if(map==null||map.size()==0){
    		GetGroupTaskProcesser.updateGroups(null);
    	}else{
	    	Set<String> groups = new HashSet<String>();
	    	// Only the values are used; keys are ignored and duplicates collapse, so params {a:g1,
	    	// b:g1, c:g2} give groups {g1, g2}.
	    	for (String group : map.values()) {
				groups.add(group);
			}
	    	GetGroupTaskProcesser.updateGroups(groups);
    	}
	}

	private synchronized static void subFlowProcess(MessageVO msg) throws JSONException {
        log.debug(new StringBuilder("rec subflow msg[").append(msg.toJson()).append("]").toString());
        String policyId = msg.getMsgPara("policyId");
        String status = msg.getMsgPara("status");
        String description = msg.getMsgPara("description");
        SubFlowInterface com1 = subFlowComMap.remove(policyId);
        log.debug(new StringBuilder("subFlow[").append(msg.getMsgPara("flow_ins_id")).append("] exe finish,subflow type["+com1.getType()+"]").toString());
        // Status and description are set before notify, so the woken caller reads this message's
        // results.
        com1.setStatus(status);
        com1.setDescription(description);
        // type "1" is a synchronized subflow whose caller waits on com1
        if (com1.getType().equals("1")) {
	        synchronized (com1) {
	            com1.notify();
	            log.debug(new StringBuilder("subFlow[").append(msg.getMsgPara("flow_ins_id")).append("] is synchronized subFlow,notify it!").toString());
							
	        }
        }
    }
	
	private void releaseHeartBeat(){
		// notify needs the monitor held and wakes one thread waiting on the HeartBeatProcesser
		// class object.
		synchronized (HeartBeatProcesser.class) {
			HeartBeatProcesser.class.notify();
		}
	}
}
