/*
 * Routes monitoring messages to per-type sender threads, which forward them either to Kafka or to
 * a socket queue client. addGMsg is synchronized over the shared static state. It first checks a
 * global on/off flag that it re-reads from the advanced core configuration at most once a minute.
 * It then gives the message to the SendWorker registered for its level type, creating and starting
 * that worker on first use. Each worker buffers messages in a bounded queue, initializes its
 * transport from configuration and sends one message at a time; any failure clears its init flag,
 * so the next loop iteration initializes again before sending.
 */
package com.welrarix.gframe.monitor;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.dc.DCFactory;
import com.welrarix.gframe.common.dc.DCUtil;
import com.welrarix.gframe.common.dc.util.IPConfigCache;
import com.welrarix.gframe.common.dc.vo.node.CoreDataVO;
import com.welrarix.gframe.common.dc.vo.node.ExecutorDataVO;
import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.util.kafka.KafkaProducer_1_0_apache;
import com.welrarix.gframe.util.kafka.ProducerInterface;
import com.welrarix.gframe.vo.innerjson.GMsg;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;

/**
 * 服务侧监听消息发送（给流程）
 *
 */
public class DataCenterProcesser {

    private static final Log log = LogFactory.getFactory().getInstance(DataCenterProcesser.class);

    // 通道
    private static Map<String, String> channelMap = new HashMap<String, String>();
    static {
        channelMap.put("SystemStatus", "System_Watcher_Release");
        channelMap.put("DQ_BaseDP", "Data_Process_Release");
        channelMap.put("DQ_Alarm", "Alarm_DQ_Release");
        channelMap.put("SELF_ALARM", "Self_Alarm_Release");
    }

    // 数据质量发送消息线程池
    private final static Map<String, SendWorker> map = new HashMap<String, SendWorker>();

    /**
     * 按消息级别类型交给对应的发送线程
     */
    public static synchronized void addGMsg(GMsg gmsg) {
    	
    	try {
    		// A negative time means the flag was never read. Otherwise the flag is refreshed once
    		// more than 60,000 ms have passed since the last read, so there is at most one
    		// configuration lookup per minute.
    		if (lastAddGMsgTime < 0 || System.currentTimeMillis() - lastAddGMsgTime > 1 * 60 * 1000) {
    			DCUtil dcUtil = DCFactory.getDcUtil();
    			CoreDataVO coreDataVO = dcUtil.getCoreData();
    			String addGMsgFlag_ = (String)coreDataVO.getCfgAdvanced().get("addGMsgFlag");
    			// A missing or empty value keeps the last known flag instead of resetting it;
    			// after a lookup failure the cached flag still applies.
    			if (addGMsgFlag_ != null && !"".equals(addGMsgFlag_)) {
    				addGMsgFlag = addGMsgFlag_;
    			}
    			log.debug("from zk get addGMsgFlag[" + addGMsgFlag_ + "]");
    			lastAddGMsgTime = System.currentTimeMillis();
    		}
		} catch (Exception e) {
			log.error("from zk get addGMsgFlag fail", e);
		}
    	// Only the exact string false disables forwarding; any other configured value lets
    	// messages through.
    	if ("false".equals(addGMsgFlag)) {
    		return;
    	}
    	
        try {
            log.debug("receive dq msg[" + gmsg.getLelvelType() + "][" + gmsg.getJSONStr() + "]");
        } catch (JSONException e) {
            log.error("receivedatamsg error", e);
        }
        SendWorker sendWorker = null;
        if (map.containsKey(gmsg.getLelvelType())) {
            sendWorker = map.get(gmsg.getLelvelType());
            sendWorker.addMsg(gmsg);
        } else {
            // The new worker is started before its first message is queued; its dispose loop
            // blocks in init or in queue.take until there is work.
            sendWorker = new SendWorker(gmsg.getLelvelType());
            sendWorker.setName(gmsg.getLelvelType());
            sendWorker.start();
            log.info("dq send thread[" + gmsg.getLelvelType() + "]already start");
            map.put(gmsg.getLelvelType(), sendWorker);
            sendWorker.addMsg(gmsg);
        }

    }

    /**
     * Shared refresh state for addGMsg, changed only inside that synchronized method.
     */
    private static long lastAddGMsgTime = -1;  //之前初始化时间
    private static String addGMsgFlag = "true";

    public static class SendWorker extends DataProcessThread {
        // 消息类型
        private String msgType = "";

        // 队列
        private BlockingQueue<GMsg> queue = new ArrayBlockingQueue<GMsg>(100000);

        /**
         * Set by initSocket; sendMsg uses it only when no Kafka producer exists.
         */
        private JsonQueueClient client = null;
        
        private ProducerInterface kafkaProducer = null;
        
        /**
         * Records the executor the socket client was built for, so retry can compare it with the
         * currently configured one.
         */
        private String executorName = "";

        public SendWorker(String msgType) {
            this.msgType = msgType;
        }
        
        /**
         * Reads logkafkaurl and logkafka2Zkurl, and closes any earlier producer so a
         * reinitialization does not leave it open. It then builds a new producer with only the
         * non-blank settings and reports success whenever init does not throw.
         */
        private boolean initKafka() throws Exception {
        	log.info("data center senderWorker init client kafka");
        	DCUtil dcUtil = DCFactory.getDcUtil();
            CoreDataVO coreData = dcUtil.getCoreData();
            String logkafkaurl = (String)coreData.getCfgAdvanced().get("logkafkaurl");
            String logkafka2Zkurl = (String)coreData.getCfgAdvanced().get("logkafka2Zkurl");
            
        	if (kafkaProducer != null) {
        		log.warn("start close kafkaProducer");
        		try {
        			kafkaProducer.close();
				} catch (Exception e) {
					log.error("close kafkaProducer fail", e);
				} finally {
					kafkaProducer = null;
				}
        	}
        	kafkaProducer = new KafkaProducer_1_0_apache();
        	Properties props = new Properties();
        	if (StringUtils.isNotBlank(logkafkaurl)) {
        		props.put("bootstrap.servers", logkafkaurl);
        	}
        	if (StringUtils.isNotBlank(logkafka2Zkurl)) {
        		props.put("zookeeper.connect", logkafka2Zkurl);
        	}
        	kafkaProducer.init(props);
        	return true;
        }

        /**
         * Picks the transport from addGMsgType: exactly kafka selects Kafka, and anything else,
         * blank included, selects the socket client.
         */
        private boolean init() throws Exception {
        	DCUtil dcUtil = DCFactory.getDcUtil();
            CoreDataVO coreData = dcUtil.getCoreData();
            String addGMsgType = (String)coreData.getCfgAdvanced().get("addGMsgType");
            log.info("data center sendWorker addGMsgType["+addGMsgType+"],if addGMsgType==kafka,init kafka client,else init socket client");

            if (StringUtils.isNotBlank(addGMsgType) && addGMsgType.equals("kafka")) {
            	return initKafka();
            } else {
            	return initSocket();
            }
        }
        
        private boolean initSocket() throws Exception {
            String flowName = channelMap.get(msgType);
            String channelName = "REMOTE://" + flowName;

            DCUtil dcUtil = DCFactory.getDcUtil();
            CoreDataVO coreData = dcUtil.getCoreData();
            String executorName = (String)coreData.getCfgRoutine().get(flowName);
            // With no executor configured for this flow, returns false, so dispose waits 30
            // seconds and tries again.
            if (executorName == null || "".equals(executorName)) {
                log.warn("zk当前没有缓存[" + msgType + "][" + flowName + "]消息通道");
                return false;
            }
            ExecutorDataVO executorData = dcUtil.getExecutorData(executorName);
            // The connection IP comes from IPConfigCache, looked up by the executor's IP, socket
            // server port and ID.
            String socketServerIp = IPConfigCache.getInstance().getIP(executorData.getIp(), executorData.getSocketServerPort() , executorData.getId());
            int socketServerPort = executorData.getSocketServerPort();
            JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
            client = jsonQueueFactory.getQueueClient(socketServerIp, socketServerPort, channelName);
            log.debug("数据质量消息socket通道建立成功[" + socketServerIp + "][" + socketServerPort + "][" + channelName + "][" + client + "]");
            this.executorName = executorName;

            return true;
        }

        /**
         * 数据中心调整过之后，进行重试
         *
         * @throws Exception
         */
        private void retry() throws Exception {
            // Clears initFlag, forcing dispose to rebuild the transport, when the flow has no
            // configured executor or when that executor differs from the one the client was built
            // for. If the executor is unchanged, the flag is left alone.
            String flowName = channelMap.get(msgType);
            DCUtil dcUtil = DCFactory.getDcUtil();
            CoreDataVO coreData = dcUtil.getCoreData();
            String executorName = (String)coreData.getCfgRoutine().get(flowName);
            if (executorName == null || "".equals(executorName)) {
                log.warn("retry zk当前没有缓存[" + msgType + "][" + flowName + "]消息通道");
                initFlag = false;
                return;
            }
            //与新的不一致，需要重置
            if (!this.executorName.equals(executorName)) {
                log.debug("系统流程容器[" + msgType + "][" + flowName + "]发生变化，重新初始化client");
                initFlag = false;
                return;
            }
        }

        public void addMsg(GMsg msg) {
            // offer does not block: with 100,000 messages already waiting, the new message is
            // dropped and only a warning is logged.
            if (!queue.offer(msg)) {
                log.warn("队列已满");
            }
        }

        public GMsg getMsg() {
            GMsg msg = null;
            try {
                // Blocks until a message arrives; on interruption the error is logged and null is
                // returned.
                msg = queue.take();
            } catch (InterruptedException e) {
                log.error("取队列元素发生错误", e);
            }
            return msg;
        }

        private long recTime = System.currentTimeMillis();
        /**
         * Counts successful sends. It is incremented after each send, so the log shows a 1-based
         * count.
         */
        private long sequence = 0;

        private boolean initFlag = false;

        @Override
        public void dispose() {
            while (isStart()) {
                // Loops until init succeeds, waiting 30 seconds after each failed attempt, so no
                // message is taken off the queue while the transport is down.
                while (!initFlag) {
                    try {
                        initFlag = init();
                    } catch (Exception e) {
                        log.error("系统流程发送client初始化出错", e);
                    }
                    if (!initFlag) {
                        SysHelper.waitIt(this, 30 * 1000);
                    }
                }
                try {
                    GMsg msg = this.getMsg();
                    // A message whose send throws is not put back in the queue; the loop
                    // reinitializes and continues with the next message.
                    this.sendMsg(sequence, msg.getJSONStr());
                    sequence++;
                    log.debug("第[" + sequence + "]次发送数据质量信息成功[" + msg.getJSONStr() + "]");
                } catch (Exception e) {
                    initFlag = false;
                    log.error("消息发送失败", e);
                }
            }
        }

        public void sendMsg(long sequence, String msg) throws Exception {
        	try {				
				// A non-null producer means Kafka was initialized; the message bytes go to the
				// topic named by this type's flow name.
				if(kafkaProducer != null) {
					 String flowName = channelMap.get(msgType);
					 log.debug("start send gmsg["+msg+"] to topic["+flowName+"]");
					 kafkaProducer.send(null, msg.getBytes(), flowName, -1, 0, false);
					 log.debug("send gmsg to topic["+flowName+"]succ");
				} else {
					// A disconnected socket clears initFlag without throwing, so this message is
					// not sent and dispose reinitializes before the next one.
					if(client.isNetConnect()){
	                    client.writeData(msg);
	                } else {
	                    initFlag = false;
	                    log.error("客户端连接失败发送失败[" + msg + "],准备重新建立连接");
	                }
				}
			} catch (Exception e) {
                // Clears initFlag and rethrows, so dispose logs the failure and reinitializes
                // before sending again.
                initFlag = false;
                log.error("send data quality Gmsg fail", e);
                throw e;
			}
        }
    }

}
