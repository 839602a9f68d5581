package com.welrarix.gframe.common;

import com.welrarix.gframe.executor.process.zk.ZKControllerManager;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.vo.ThreadHeartTimeoutMsg;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * 异步发送zk心跳信息的线程：
 *         队列先进先出，每次取出一条发送，队列为空时最多等待10秒。
 */
public class HeartBeatSendThread extends DataProcessThread {

    /*缓存接受的心跳信息*/
    private static BlockingDeque<ThreadHeartTimeoutMsg> ftQ = new LinkedBlockingDeque<>();

    /**
     * One instance per process, created lazily. The null check is not synchronized, so getInstance
     * is meant to be called from one thread.
     */
    private static HeartBeatSendThread heartBeatThread = null;

    /**
     * 添加心跳超时的线程信息
     *
     * @param msg
     */
    public static void addThreadHeartTimeout(ThreadHeartTimeoutMsg msg) {
        // New messages go in at the head and are taken from the tail, which gives first-in,
        // first-out order.
        ftQ.addFirst(msg);
    }

    /**
     * 取出一条心跳超时的线程信息，最多等待10秒
     *
     * @return
     * @throws InterruptedException
     */
    public static ThreadHeartTimeoutMsg getThreadHeartTimeoutList() throws InterruptedException {
        // Returns null if the queue stays empty for 10 seconds.
        return ftQ.pollLast(10, TimeUnit.SECONDS);

    }

    /**
     * 获取当前心跳队列的缓存的信息数量
     *
     * @return
     */
    public static int getCacheSize() {
        return ftQ.size();
    }

    private long sequence = 0L;

    private HeartBeatSendThread() {
    }

    @Override
    public void dispose() {
        log.debug(getClass() + "线程启动!");
        while (isStart()) {
            try {
                ThreadHeartTimeoutMsg msg = getThreadHeartTimeoutList();
                if (msg != null) {
                    // The sequence advances only when a message is sent.
                    ZKControllerManager.sendHeartBeat(msg, sequence++);
                }
                // After each message, sent or not, the thread waits 2 seconds, so at most one
                // heartbeat leaves every 2 seconds or so.
                TimeUnit.SECONDS.sleep(2);
            } catch (Exception e) {
                // Errors do not end the loop; the message being sent when the error happened is
                // not requeued.
                log.error("HeartBeatThread running error:" + StringUtil.createExeptionStr(e));
            }
        }
    }


    public static HeartBeatSendThread getInstance() {
        if (heartBeatThread == null) {
            heartBeatThread = new HeartBeatSendThread();
        }
        return heartBeatThread;
    }
}
