/*
 * Runs in a sub-process as the loop that forwards task statuses to the parent executor and ends
 * the process when the flow finishes. Each pass may first enqueue generated statuses into the
 * shared TaskStatusSender cache: a timeout failure once a non-standing flow exceeds the limit from
 * ParentExeProcessData, and a running heartbeat every five minutes. It then takes one status from
 * the cache, maps final results to exit codes and sends the status as JSON once the parent's
 * address is known. For a final status it also writes the flow result file and calls System.exit,
 * and failed sends go back into the cache for retry.
 */
package com.welrarix.gframe.subprocess.common;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.common.socketmq.client.JsonQueueFactory;
import com.welrarix.gframe.executor.process.SubProStatusProcesser;
import com.welrarix.gframe.executor.process.TaskStatusSender;
import com.welrarix.gframe.executor.process.zk.ZKUtil;
import com.welrarix.gframe.subprocess.original.ExitHandler;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.TaskStatusVO;
import com.welrarix.gframe.vo.TaskVO;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.commons.lang.StringUtils;

/**
 * 从缓存队列获取任务状态，发送给父执行器
 */
public class TaskStatus2ExecutorSender extends DataProcessThread {
    /**
     * These three helpers delegate to the static cache in TaskStatusSender, which other code also
     * fills.
     */
    private TaskStatusVO getTaskStatus(){
    	return TaskStatusSender.getTaskStatus();
    }
    public int getCacheSize(){
    	return TaskStatusSender.getCacheSize();
    }
    public void addTaskStatus(TaskStatusVO taskStatus ){
    	TaskStatusSender.addTaskStatus(taskStatus);
    }
    //发送次数计数，用于日志输出
    private long sequence = 0;

    /**
     * Static and shared: initClient reuses it across sends, and any failure clears it so the next
     * send builds a new client.
     */
    private static JsonQueueClient client = null;


    @Override
    public void dispose() {
        TaskStatusVO taskStatus = null;
        // Starts when the thread starts, so the first heartbeat comes five minutes later.
        long lastTime=System.currentTimeMillis();//上次发送"正在执行"状态的时间
        log.info("start TaskStatus to parent Executor Sender");
        while (this.isStart()) {
        	try {
        		// Flows with a standing policy are exempt from the timeout, which is measured from
        		// ParentExeProcessData.getStartTime; if no flow task is set this throws, and the
        		// first catch waits about a second.
        		if(!"standing".equals(ParentExeProcessData.getFlowTask().getPolicyvo().getPolicy_type())&&ParentExeProcessData.getSubProcessTimeOut()>0 && 
        				(System.currentTimeMillis()-ParentExeProcessData.getStartTime())> ParentExeProcessData.getSubProcessTimeOut()){
        			//非standing策略&&超时
					log.error(new StringBuilder("subProcess exe timeOut[").append(ParentExeProcessData.getSubProcessTimeOut())
					.append("],will exit process").toString());
					TaskStatusVO tv = new TaskStatusVO();
					tv.setTaskid(ParentExeProcessData.getFlowTask().getTask_id());
					tv.setFlow_ins_id(ParentExeProcessData.getFlowTask().getFlow_ins_id());
					// Result -1 makes the second block turn this status into -3 and exit once the
					// status is taken from the cache.
					tv.setResult(-1);
					tv.setDescription("-3subProcess exe timeout");
					tv.setExcutor_id(ZKUtil.getCurrentNodeName());
					tv.setUpdate_time(System.currentTimeMillis());
					if("standing".equals(ParentExeProcessData.getFlowTask().getPolicyvo().getPolicy_type())){
						tv.setFlowType("active");
					}else{
						tv.setFlowType("execute");
					}
					tv.addSubFlowInfo(ParentExeProcessData.getFlowTask());
					addTaskStatus(tv);
				}
        		//每过5分钟，发送一次"正在执行"的状态
        		if(System.currentTimeMillis()-lastTime>300000){
        			TaskVO taskVo = ParentExeProcessData.getFlowTask();
        			String flowType="";
					if("standing".equals(taskVo.getPolicyvo().getPolicy_type())){
						flowType="active";
					}else{
						flowType="execute";
					}
        			// Result 1 with the description 正在执行 marks the flow as still running.
        			TaskStatusVO tv=TaskStatusVO.Builder.build(taskVo,
        					1,
        					"正在执行",flowType);
        			addTaskStatus(tv);
        			lastTime=System.currentTimeMillis();
        		}
        	} catch (Throwable e) {
        		log.error("create timeout taskStatus fail", e);
        		SysHelper.waitIt(this,1000);
        	}
        	try {
        		taskStatus = getTaskStatus();
        		if(taskStatus==null){
        			// With an empty cache the loop waits about a second and starts the next pass,
        			// which repeats the timeout and heartbeat checks.
        			SysHelper.waitIt(this,1000);
        			continue;
        		}
        		
        		// -1 (failure) becomes -3 and 2 (finished) becomes -4, and both codes make this
        		// pass end the process below.
        		if(taskStatus.getResult() ==-1 ){
        			log.info("sub process exe exception( taskStatus==-1),exit sub process");
        			taskStatus.setResult(-3);
        		}
        		if(taskStatus.getResult() ==2 ){
        			log.info("sub process exe finish( taskStatus==2),exit sub process");
        			taskStatus.setResult(-4);
        		}
        		//收到父节点的信息后，才发送其
        		if (StringUtils.isNotBlank(ParentExeProcessData.getParentExeNodeIp())&&StringUtils.isNotBlank(ParentExeProcessData.getParentExeNodeName())){
        			// initClient returns the existing client if there is one, and storing its
        			// result here is what lets later sends reuse it.
        			client = initClient();
        			client.writeData(taskStatus.toJson());
        			log.debug(new StringBuilder("第[").append(sequence ++) .append("]次发送任务状态:").append(taskStatus.toJson()).append("\n发送后队列深度"). append(getCacheSize()).toString());
        		} 
        		
				if(taskStatus.getResult()==-3
						||taskStatus.getResult()==-4 ){
					//把flowResult写入文件
					writeFlowResultFile(taskStatus.getFlowResult());
					//表示正常结束，然后退出
					ExitHandler.setAbnormalFinish(false);
					// ExitHandler's abnormal-finish flag has just been cleared, then the JVM exits
					// with status 1.
					System.exit(1);
				}
				// Cleared so that, if getTaskStatus throws on a later pass, the catch does not
				// re-queue this status, which has already been handled.
				taskStatus=null;
        	} catch (Exception e) {
        		log.error(new StringBuilder("任务状态处理失败").append(StringUtil.createExeptionStr(e)).toString());
        		// A status whose send or result-file write failed goes back into the cache and is
        		// retried on a later pass with a fresh client.
        		if(taskStatus!=null){
        			addTaskStatus(taskStatus);
        		}
        		client = null;
        		SysHelper.waitIt(this,1000);
        	}
        }
    }
    
    
	public void writeFlowResultFile(String flowResult) throws IOException {
		// A null or blank result writes nothing, and the caller still exits afterwards.
		if(StringUtils.isBlank(flowResult)){
			log.info("no flowResult,give up writeFlowResultFile");
			return;
		}
		File file = new File(new StringBuilder(String.valueOf(System.getProperty("user.dir"))).append(
				SysEnvVar.SYS_FILE_SPARATOR).append(
						ParentExeProcessData.flowResultFileName).toString());
		BufferedWriter bw = null;
		try {
			// FileOutputStream without append replaces any earlier content of the file.
			bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file)));
			bw.write(flowResult);
			log.info(new StringBuilder("Under dir[").append(System.getProperty("user.dir"))
					.append("] write Current flow result[").append(flowResult).append("]").toString());
		} finally {
			// Flush and close errors are only printed, while an error from write itself reaches
			// dispose, which re-queues the status.
			if (bw != null) {
				try {
					bw.flush();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


    public static JsonQueueClient initClient() throws Exception {
        // Only returns a cached client; a new one is not stored here, so the caller must assign
        // it.
        if(client != null) {
            return client;
        }
        JsonQueueFactory jsonQueueFactory = JsonQueueFactory.getInstance();
        // Connects to the current node's IP and port from ZKUtil on the SubProStatusProcesser
        // monitor channel.
        JsonQueueClient client_ = jsonQueueFactory.getQueueClient(
                ZKUtil.getCurrentNodeIp(),
                ZKUtil.getCurrentNodePort(),
                SubProStatusProcesser.SubProcessMonitorChannel
        );
        return client_;
    }

    
}
