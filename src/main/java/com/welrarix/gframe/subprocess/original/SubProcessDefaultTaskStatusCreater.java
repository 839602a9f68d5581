/*
 * Heartbeat loop that, while the thread is started, builds a "running" status (result 1) for the
 * task held in ParentExeProcessData every 30 seconds and hands it to TaskStatusSender. Between
 * heartbeats it waits in one-second steps, so a stop is noticed within about a second. Separately,
 * a static deque gives a first-in first-out handoff of statuses through addTaskStatus and
 * getTaskStatus.
 */
package com.welrarix.gframe.subprocess.original;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.executor.process.TaskStatusSender;
import com.welrarix.gframe.executor.process.zk.ZKUtil;
import com.welrarix.gframe.subprocess.common.ParentExeProcessData;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.TaskStatusVO;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubProcessDefaultTaskStatusCreater extends DataProcessThread{

    protected Log log = LogFactory.getFactory().getInstance(getClass());
    private long createInt = 30000;

    private static BlockingDeque<TaskStatusVO> ftQ = new LinkedBlockingDeque<TaskStatusVO>();

    @Override
    public void dispose() {
        log.info("start "+SubProcessDefaultTaskStatusCreater.class.getSimpleName());
        // -1 means no heartbeat has been sent yet, so the first status is built as soon as the
        // loop starts.
        long tt = -1;
        while(isStart()){
            if(tt<0||(System.currentTimeMillis()-tt)>createInt){
                try {
                    TaskStatusSender.addTaskStatus(createDefaultTaskStatus());
                } catch (Exception e) {
                    log.error("Create DefaultTaskStatus fail", e);
                }finally{
                    // Set in finally so that a failed build also waits a full interval before the
                    // next try, instead of retrying every pass.
                    tt = System.currentTimeMillis();
                }
            }else{
                SysHelper.waitIt(this, 1000);
            }
        }
    }

    private TaskStatusVO createDefaultTaskStatus() throws Exception{
        TaskStatusVO tv = new TaskStatusVO();
        tv.setTaskid(ParentExeProcessData.getFlowTask().getTask_id());
        tv.setFlow_ins_id(ParentExeProcessData.getFlowTask().getFlow_ins_id());
        tv.setResult(1);
        tv.setDescription("正在执行");
        tv.setExcutor_id(ZKUtil.getCurrentNodeName());
        tv.setUpdate_time(System.currentTimeMillis());
        // Standing policies are reported as flow type active and every other type, null included,
        // as execute; getPolicyvo must not return null here.
        if("standing".equals(ParentExeProcessData.getFlowTask().getPolicyvo().getPolicy_type())){
            tv.setFlowType("active");
        }else{
            tv.setFlowType("execute");
        }
        TaskStatusSender.addTaskStatus(tv);
        tv.addSubFlowInfo(ParentExeProcessData.getFlowTask());
        return tv;
    }

    public static void addTaskStatus(TaskStatusVO taskStatus){
        ftQ.addFirst(taskStatus);
    }

    /**
     * addFirst at the head with pollLast from the tail makes the deque first-in first-out;
     * pollLast returns null when it is empty.
     */
    public static TaskStatusVO getTaskStatus(){
        return ftQ.pollLast();
    }
}
