package com.welrarix.gframe.common;

import com.welrarix.gframe.common.channel.ChannelFactory;
import com.welrarix.gframe.common.channel.DataChannel;
import com.welrarix.gframe.common.channel.local.NativeChannel;
import com.welrarix.gframe.common.channel.remote.GrameMQChannel;
import com.welrarix.gframe.common.dispatch.DataDispatcher;
import com.welrarix.gframe.util.Thread.ControllThread;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @Desc:数据处理线程
 *
 */
public abstract class DataProcessThread extends ControllThread {

    /**
     * Created per instance with the concrete subclass, so subclass log lines carry their own
     * class.
     */
    protected Log log = LogFactory.getFactory().getInstance(getClass());

    /** 是否开启*/
    private boolean start = true;

    /** 该类类名，用于获取静态配置中自己的接收通道 */
    private String className = null;

    /** 接收通道 */
    private DataChannel<Object> channel = null;


    private long time = 0L;
    /**
     * Counts heartbeats for this thread; it is separate from any same-named field in subclasses.
     */
    private long sequence = 0L;

    /**
     * Records the time of the latest heartbeat and how many have happened.
     */
    public void doHeartBeat() {
        time = System.currentTimeMillis();
        sequence++;
    }
    public long getSequence() {
        return sequence;
    }

    public long getTime() {
        return time;
    }

    public DataProcessThread() {
        // The simple class name serves both as the thread name and as the key for finding the
        // dispatch and receive channels.
        this.className = this.getClass().getSimpleName();
        this.setName(this.className);
    }

    /**
     * 将某个类得到的数据分配到下个到确的目标组件的通道上去
     *
     * @param data
     */
    public void dispatch(Object data) {
        // Null data is dropped silently. Dispatch errors are logged, not thrown, so the processing
        // loop keeps running.
        if (data == null) {
            return;
        }
        try {
            DataDispatcher.dispatch(data, this.className);
        } catch (Exception e) {
            log.error("发送数据失败：" + data, e);
        }
    }

    /**
     * 数据处理
     */
    @Override
    public abstract void dispose();

    /**
     * 读取数据
     *
     * @return
     */
    public Object readData() {
        return readData(null);
    }

    /**
     * 获取数据
     * @param suffix 队列后缀，null -- 正常队列,min：分钟队列，day：天队列
     *
     * @return
     */
    public Object readData(String suffix) {
        // The channel is connected lazily on the first read and then cached. The suffix only takes
        // effect on that first call; later calls reuse the first channel.
        if (this.channel == null) {
            String channelName = DataDispatcher.getReceiveChannelName(this.className);
            if (suffix != null) {
                channelName += suffix;
            }
            log.info("获取模块[" + className + "]的通道名为[" + channelName + "]，准备首次创建通道。");
            this.channel = ChannelFactory.connect(channelName);
        }
        try {
            // The channel type is the text before the first ':' in the channel name. A name
            // without ':' makes substring throw.
            String channelType = channel.getName().substring(0, channel.getName().indexOf(":"));
            if (channelType.equalsIgnoreCase("native")) {
                // Native reads wait up to 1000 ms; any non-native channel is cast to
                // GrameMQChannel.
                return ((NativeChannel) this.channel).readData(1000L);
            } else {
                return ((GrameMQChannel) this.channel).readData();
            }
        } catch (InterruptedException e) {
            // An interrupt while reading is reported as no data (null).
            return null;
        }
    }


    /**
     * 读取多条数据
     *
     * @param readNum 读取的数据条数
     * @return
     */
    public Object readData(int readNum) throws Exception {
        if (this.channel == null) {
            String channelName = DataDispatcher.getReceiveChannelName(this.className);
            log.info("获取模块[" + className + "]的通道名为[" + channelName + "]，准备首次创建通道。");
            this.channel = ChannelFactory.connect(channelName);
        }
        try {
            String channelType = channel.getName().substring(0, channel.getName().indexOf(":"));
            if (channelType.equalsIgnoreCase("native")) {
                // Batch reads are only supported on MQ channels.
                throw new Exception("本地通道不支持该方法");
            } else {
                return ((GrameMQChannel) this.channel).readData(readNum);
            }
        } catch (InterruptedException e) {
            return null;
        }
    }

    @Override
    public void interrupt(){
        // Clears the flag before interrupting, so a loop waking from a sleep sees isStart() false
        // and ends.
        this.start = false;
        super.interrupt();
    }

    @Override
    public boolean isStart() {
        return start;
    }

    @Override
    public void setStart(boolean start)  {
        this.start = start;
    }

    public boolean isControllable() {
        return false;
    }
}
