/*
 * Shutdown-hook thread that, while the static flag is still true when the JVM exits, opens a
 * client through TaskStatus2ExecutorSender.initClient and writes a failure status (result -1) as
 * JSON to the parent executor. The flag starts true, so any exit reports failure unless
 * setAbnormalFinish(false) ran first. A failed send is only logged, because a hook cannot report
 * errors any other way.
 */
package com.welrarix.gframe.subprocess.original;

import com.welrarix.gframe.common.socketmq.client.JsonQueueClient;
import com.welrarix.gframe.subprocess.common.TaskStatus2ExecutorSender;
import com.welrarix.gframe.vo.TaskStatusVO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * 模块异常退出监听线程，通知父进程有错误发生
 */
public class ExitHandler extends Thread{
    private static Log log = LogFactory.getFactory().getInstance(ExitHandler.class);
    private static boolean isAbnormalFinish = true;  //true异常退出

    public ExitHandler() {

    }

    public static synchronized boolean isAbnormalFinish() {
        return isAbnormalFinish;
    }

    public static synchronized void setAbnormalFinish(boolean isAbnormalFinish) {
        ExitHandler.isAbnormalFinish = isAbnormalFinish;
    }

    @Override
    public void run(){
        log.warn("ExitHandler is start,isAbnormalFinish="+isAbnormalFinish);
        if(isAbnormalFinish){
            try {
                JsonQueueClient client = TaskStatus2ExecutorSender.initClient();
                TaskStatusVO tv = SubProcessStartMain.createTaskStatusVO(-1,"模块异常结束");
                client.writeData(tv.toJson());
                log.debug("发送任务状态:"+tv.toJson());
            } catch (Exception e1) {
                log.error("发送任务状态失败", e1);
            }
        }
    }
}
