/*
 * Sends task statuses to the controller through ZKControllerManager, taking them from a deque
 * where producers push at the head and this thread takes from the tail. For final results (-1 or
 * 2) it also removes the task from FlowTaskManager's lists and from TaskMemoryCache. A status
 * whose send or cleanup throws is pushed back and retried after a five-second pause.
 */
package com.welrarix.gframe.executor.process;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.executor.process.zk.ZKControllerManager;
import com.welrarix.gframe.monitor.TaskMemoryCache;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.vo.TaskStatusVO;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class TaskStatusSender extends DataProcessThread {

    private static BlockingDeque<TaskStatusVO> ftQ = new LinkedBlockingDeque<TaskStatusVO>();

    public static void addTaskStatus(TaskStatusVO taskStatus) {
        // addFirst paired with pollLast gives first-in, first-out order: adding A then B yields A
        // first.
        ftQ.addFirst(taskStatus);
    }

    public static TaskStatusVO getTaskStatus() {
        return ftQ.pollLast();
    }

    public static int getCacheSize() {
        return ftQ.size();
    }


    @Override
    public void dispose() {
        TaskStatusVO taskStatus = null;
        long timeout = System.currentTimeMillis();

        while (isStart()) {
            try {
                if (System.currentTimeMillis() - timeout > 1000 * 60 * 5) {
                    log.info("TaskStatusSender已超过5分钟没有新的任务状态生成");
                    timeout = System.currentTimeMillis();
                }
                taskStatus = TaskStatusSender.getTaskStatus();
                if (null == taskStatus) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        log.error(StringUtil.createExeptionStr(e));
                    }
                    continue;
                }
                timeout = System.currentTimeMillis();
                // Cleanup runs only after the send succeeds; if the send throws, the status is
                // re-queued and the task stays tracked.
                ZKControllerManager.sendStatus(taskStatus);
                log.debug(new StringBuilder("发送任务状态:")
                        .append(taskStatus.toJson())
                        .append("\n发送后队列深度").append(getCacheSize())
                        .toString());

                int result = taskStatus.getResult();
                if (result == -1 || result == 2) {
                    String taskid = taskStatus.getTaskid();
                    FlowTaskManager.removeNormalFlowList(taskid);
                    FlowTaskManager.removeActiveTask(taskid);
                    TaskMemoryCache.removeTaskMemInfo(taskid);
                }
                // Cleared so that a failure early in the next pass does not re-queue a status that
                // was already sent.
                taskStatus = null;
            } catch (Exception e) {
                log.error("任务状态处理失败", e);
                try {
                    if (taskStatus != null) {
                        // Re-adding with addFirst puts the status at the head end, so it is
                        // retried only after every status already waiting.
                        TaskStatusSender.addTaskStatus(taskStatus);
                    }
                    Thread.sleep(5000);
                } catch (Exception e1) {
                    log.error("error ", e1);
                }
            } catch (Error e) {
                log.error("任务状态处理失败", e);
                try {
                    if (taskStatus != null) {
                        TaskStatusSender.addTaskStatus(taskStatus);
                    }
                    Thread.sleep(5000);
                } catch (Exception e1) {
                    log.error("error ", e1);
                }
            }
        }
    }

}
