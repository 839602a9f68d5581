/*
 * Drives a long-running flow run through its start, node, connector-condition and completion
 * events. At start it opens an appending result file and reports the task as running. It also
 * registers the task and gives every component a queue of up to 100000 outputs, published in the
 * flow context as "_result_list_map". Each triggered node is executed and its outputs are pushed
 * onto a queue, while per-component success and failure counts are written to the result file as
 * "time_id_success_fail" lines. At completion the remaining counts are flushed, the writer closed,
 * proxied components cleaned and the task deregistered. beforeProcessStarted must run first,
 * because it sets log, taskBw and the queues that later callbacks use.
 */
package com.welrarix.gframe.executor.listener;

import com.welrarix.gframe.executor.data.FrmDataObj;
import com.welrarix.gframe.executor.data.FrmString;
import com.welrarix.gframe.executor.data.Result;
import com.welrarix.gframe.executor.debug.AbstractDebugFlow;
import com.welrarix.gframe.executor.flow.FlowContext;
import com.welrarix.gframe.executor.flow.FlowInfo;
import com.welrarix.gframe.executor.flow.WorkFlowManager;
import com.welrarix.gframe.executor.log.FlowLoggerFactory;
import com.welrarix.gframe.executor.model.BaseConnector;
import com.welrarix.gframe.executor.model.Component;
import com.welrarix.gframe.executor.model.ComponentExecuteException;
import com.welrarix.gframe.executor.model.ComponentInitException;
import com.welrarix.gframe.executor.model.ComponentManager;
import com.welrarix.gframe.executor.model.ComponentProxy;
import com.welrarix.gframe.executor.process.FlowTaskManager;
import com.welrarix.gframe.executor.process.TaskStatusSender;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.helper.SysHelper;
import com.welrarix.gframe.vo.TaskStatusVO;
import com.welrarix.gframe.vo.TaskVO;
import com.welrarix.script.Script;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public class ResidentFlowListener implements FlowListener{
    /**
     * Shared key/value store for the run; the task VO, component proxy map, script map, XML map
     * and loggers are all read from it.
     */
    private FlowContext ctx;
    private FlowInfo flowInfo;
    /**
     * Context key holding the TaskVO of the running flow, used for status messages and manager
     * registration.
     */
    private static final String FLOW_TASK_VO_KEY = "_flow_task_vo";
    private static final String ACTIVE = "active";
    public void setFlowContext(FlowContext ctx) {
        this.ctx = ctx;
    }
    public void setFlowInfo(FlowInfo flowInfo) {
        this.flowInfo = flowInfo;
    }
    /**
     * Stays null until beforeProcessStarted assigns the flow task logger, so node and completion
     * callbacks rely on that call having happened.
     */
    private Logger log = null;
    /**
     * Component ID to output queue; the same map object is put into the context, so queues added
     * or replaced here are seen by context readers.
     */
    private Map<String, BlockingQueue<FrmDataObj>> resListMap = new HashMap<String, BlockingQueue<FrmDataObj>>();
    /**
     * Set in beforeProcessStarted; writeComponentStatusLocal also uses it to size and move the
     * file.
     */
    private String taskResultPath = "";
    private BufferedWriter taskBw = null;
    /**
     * Index 0 counts successes and index 1 counts failures since the last writeStatus, which
     * resets both to zero after writing.
     */
    private Map<String, int[]> statusMap= new HashMap<String, int[]>(); //存放 特定组件ID：执行成功，执行失败 集合
    /**
     * Baseline time for nodes not yet in componentAndWriteTime, so a node's first queue-depth log
     * waits until 5 minutes after this listener was created.
     */
    private long queueDepthWriteTime = System.currentTimeMillis();
    /**
     * Last time each node name had its queue depth logged; writeQueueSize reads and updates it.
     */
    private Map<String,Long> componentAndWriteTime = new HashMap<String,Long>();
    @Override
    public void beforeProcessStarted(ProcessStartedEvent e) throws Exception {
        // The result file name is the log path followed directly by the task ID and ".result",
        // e.g. path "/logs/a/" and task "t7" give "/logs/a/t7.result".
        String localPath = FlowLoggerFactory.getLogPath(ctx.getFlowID(),
                ctx.getFlowInstanceID(), ctx.getTaskID());
        taskResultPath = localPath + ctx.getTaskID() + ".result";
        File dir = new File(localPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The writer is opened in append mode, so lines from an earlier run of the same task are
        // kept.
        FileWriter writer = new FileWriter(taskResultPath, true);
        taskBw = new BufferedWriter(writer);
        log = ctx.getFlowTaskLogger();
        log.debug("----常驻流程开始执行----");
        log.debug("TempDaemon={}", ctx.isTempDaemon());
        // 添加到任务执行管理器
        TaskVO flowTask = (TaskVO) ctx.get(FLOW_TASK_VO_KEY);
        // 发送任务状态
        if(!AbstractDebugFlow.DEBUG_FLAG) {
            // Outside debug mode the task is reported with status 1 and state "active".
            TaskStatusSender.addTaskStatus(
                    TaskStatusVO.Builder.build(flowTask,
                            1,
                            "正在执行",ACTIVE));
            log.debug("发送任务状态[{}]正在执行", flowTask.getTask_id());
        }
        FlowTaskManager.addNormalFlowList(flowTask);
        Map<String,ComponentProxy> cpMap  = (Map<String, ComponentProxy>) ctx.get("_component_proxy_map");
        Iterator<ComponentProxy> iter = cpMap.values().iterator();
        while (iter.hasNext()){
            ComponentProxy cp = iter.next();
            // Creates one bounded queue per known component before any node runs; initComponent
            // later replaces the entry for components it initializes.
            BlockingQueue<FrmDataObj> queue = new ArrayBlockingQueue<FrmDataObj>(
                    100000);
            resListMap.put(cp.getId(), queue);
            log.debug("初始化resListMap id="+cp.getId());
        }
        ctx.put("_result_list_map", resListMap);
    }

    @Override
    public void afterProcessCompleted(ProcessCompletedEvent e) throws Exception {
        log.debug("常驻流程结束处理");
        // Clearing componentAndWriteTime and flushing pending counts happen before the writer is
        // closed, because writeStatus writes through taskBw.
        try{
            componentAndWriteTime.clear();
            writeStatus();
            statusMap.clear();
        }catch (Exception e1){
            log.error("",e1);
        }finally {
            // Runs even when writeStatus throws, so the file handle is released; nulling it marks
            // the writer as closed.
            if(taskBw!=null){
                taskBw.close();
                taskBw = null;
            }
        }

        // 继续执行后续操作
        TaskVO flowTask = (TaskVO) ctx.get(FLOW_TASK_VO_KEY);
        // 释放每个组件资源
        Map<String,ComponentProxy> cpMap  = (Map<String, ComponentProxy>) ctx.get("_component_proxy_map");
        Iterator<ComponentProxy> iter = cpMap.values().iterator();
        while (iter.hasNext()){
            ComponentProxy cp = iter.next();
            // Only proxies whose isProxy() is true are cleaned; each one first gets a "cleaning"
            // status message with status 1.
            if(cp.isProxy()){
                Logger logger = ctx.getLogger(cp.getComponent());
                String nodeName = cp.getNodeName();
                logger.debug("------------------准备执行{}元件clean方法",nodeName);
                try{
                    TaskStatusSender.addTaskStatus(
                            TaskStatusVO.Builder.build(flowTask,
                                    1,
                                    "正在清理"+nodeName+"元件","active"));
                    cp.clean();
                }catch (Exception ex){
                    logger.error("原件[{}]ID[{}]执行清理出错",
                            new Object[]{cp.getName(),cp.getId(),ex});
                }
                logger.debug("------------------执行{}元件clean方法完毕",nodeName);
                FlowLoggerFactory.removeAppender(logger);
            }
        }

        // "-1" marks a failed run; any other value, null included, is reported below as a user
        // stop with status 2.
        String _flow_exe_status = (String)ctx.get("_flow_exe_status");
        // 从执行任务管理器删除
        FlowTaskManager.removeNormalFlowList(flowTask);
        // The key is the flow ID and instance ID joined as text, e.g. flow 12 and instance 3 give
        // "123".
        WorkFlowManager.removeActiveFlowMap(flowTask.getFlow_id()+""+flowTask.getFlow_ins_id());
        if(!AbstractDebugFlow.DEBUG_FLAG) {
            // 如果发生异常
            if("-1".equals(_flow_exe_status)) {
                String description = "执行异常结束";
                if(ctx.containsKey("_flow_exe_exception_msg")) {
                    String flowExeExceptionMsg = (String) ctx.get("_flow_exe_status");
                    if(StringUtils.isNotBlank(flowExeExceptionMsg) && flowExeExceptionMsg.length() > 200) {
                        description += "，"+flowExeExceptionMsg.substring(0, 200);
                    }
                }

                TaskStatusSender.addTaskStatus(
                        TaskStatusVO.Builder.build(flowTask,
                                -1,
                                description,ACTIVE));
                log.debug("发送任务状态[{}]执行异常结束", flowTask.getTask_id());
            } else {
                TaskStatusSender.addTaskStatus(
                        TaskStatusVO.Builder.build(flowTask,
                                2,
                                "用户停止",ACTIVE));
                log.debug("发送任务状态[{}]用户停止", flowTask.getTask_id());
            }

        }
        log.debug("----流程执行完毕----");
        // The task logger's appender is removed last, after the final status message has been
        // logged through it.
        FlowLoggerFactory.removeAppender(log);
    }
    @Override
    public void beforeNodeTriggered(NodeTriggeredEvent e) throws Exception {
        // Start time is used only for the debug-mode report built after execution.
        long startTime = System.currentTimeMillis();
        TaskVO flowTask = (TaskVO) ctx.get(FLOW_TASK_VO_KEY);
        ComponentProxy cp = null;
        try {
            // The "start" and "end" nodes have no component, so they are skipped before the proxy
            // lookup.
            if ("start".equals(e.getNode().getId())
                    || "end".equals(e.getNode().getId())) {
                return;
            }
            Map<String,ComponentProxy> cpMap  = (Map<String, ComponentProxy>) ctx.get("_component_proxy_map");
            cp = cpMap.get(e.getNode().getId());
            // initComponent runs before execute whenever isProxy() is false; it loads the class,
            // creates the instance and calls init.
            if (!cp.isProxy()) {
                this.initComponent(cp);
            }
            Result result = cp.execute(ctx);
            // A null result is replaced by one with status Integer.MIN_VALUE and no output, so the
            // rest of the method can go on.
            if(result == null){
                result = new Result();
                result.setDescription("元件没有返回Result，系统使用默认状态");
                result.setResultStatus(Integer.MIN_VALUE);
                result.setOutputData(null);
            }
            // 状态为最大值时不处理输出
            if(result.getResultStatus() == Integer.MAX_VALUE){
                return;
            }
            FrmDataObj data = result.getOutputData();
            // Text for the debug report only: the output's class name, or "null" when there is no
            // output.
            String output = data == null?"null":data.getClass().getName()+"";
            // add output data to resultmap
            Map<String,List<BaseConnector>> descConnMap = flowInfo.getDescConnMap();
            List<BaseConnector> descConnList = descConnMap.get(cp.getId());
            // Outputs are queued when the node has outgoing connectors and produced data, or
            // always for component type 3. Otherwise the single output object is cleared.
            if ((descConnList != null && descConnList.size() > 0 && data != null) || cp.getComponentType() == 3) {
                // 为每个组件添加数据
                // semi case
                if(cp.getComponentType() == 2 && cp.getId().indexOf("_") > 0
                        && descConnList.size() == 1 && descConnList.get(0).getConnType() == 2)
                {
                    String id = cp.getId().substring(0,cp.getId().indexOf("_"));
                    String name  = cp.getId().substring(cp.getId().indexOf("_") + 1);
                    BlockingQueue<FrmDataObj> queue = resListMap.get(id);
                    // Queue depth is logged at most once every 5 minutes per node name.
                    writeQueueSize(queue, cp.getNodeName());
                    for(FrmDataObj obj : result.getOutputDataList()){
                        // offer fails only at 100000 entries. Building the warning text then calls
                        // take() to drop the oldest element and offer(obj) again, and the log
                        // shows whether that retry succeeded.
                        if (!queue.offer(obj)) {
                            log.warn("1component["+name+"] output result list full,need remove the first ele["
                                    + queue.take().toString()
                                    + "] from the list,then add the new result["+obj.toString()+"]to list status:"+ queue.offer(obj));
                        }
                    }
                }else{
                    BlockingQueue<FrmDataObj> queue = resListMap.get(cp.getId());
                    writeQueueSize(queue, cp.getNodeName());
                     for(FrmDataObj obj : result.getOutputDataList()){
                           if (!queue.offer(obj)) {
                              log.warn("2component["+cp.getNodeName()+"] output result list full,need remove the first ele["
                                        + queue.take().toString()
                                        + "] from the list,then add the new result["+obj.toString()+"]to list status:"+ queue.offer(obj));

                           }
                     }
                }

            } else{
                // Output that no queue receives is cleared here.
                if(data != null){
                    data.clear();
                }
            }
            // Debug mode reports node status "2" and a timing summary to AbstractDebugFlow;
            // otherwise the success is counted in the local result file.
            if (AbstractDebugFlow.DEBUG_FLAG) {
                String startTimeStr = StringUtil.Date2String(new Date(startTime));
                String endTimeStr = StringUtil.Date2String(new Date());
                String content = "startTime:"+startTimeStr
                        +"\nendTime:"+endTimeStr+"\nstatus:"+result.getResultStatus()
                        +"\noutput:"+output
                        +"\ndescription:"+result.getDescription();

                AbstractDebugFlow.reportNodeStatus(flowTask.getTask_id(),
                        new String[] { cp.getId(), "2" });
                AbstractDebugFlow.reportResult(flowTask.getTask_id(),cp.getId(), content);
            }else{
                writeComponentStatusLocal(cp.getId(), 2);
            }
        } catch (ComponentExecuteException ee) {
            log.error("Component["+cp.getName()+"]ID["+cp.getId()+"]exe fail",ee);
            ctx.getLogger(cp.getComponent()).error("Component exe fail",ee);
            if (AbstractDebugFlow.DEBUG_FLAG) {


                AbstractDebugFlow.reportNodeStatus(flowTask.getTask_id(),
                        new String[] { cp.getId(),
                                "-1" });
            }else{
                writeComponentStatusLocal(cp.getId(), -1);
            }
            Thread.sleep(100);
        } catch (Exception ex) {
            ctx.getLogger(cp.getComponent()).error("Component exe fail",ex);
            log.error("Component["+cp.getName()+"]ID["+cp.getId()+"]exe fail",ex);
            if (AbstractDebugFlow.DEBUG_FLAG) {

                AbstractDebugFlow.reportNodeStatus(flowTask.getTask_id(),
                        new String[] { cp.getId(),
                                "-1" });

            }else{
                writeComponentStatusLocal(cp.getId(), -1);
            }
            Thread.sleep(100);
        } catch (java.lang.Error er) {
            ctx.getLogger(cp.getComponent()).error("Component exe fail",er);
            log.error("Component["+cp.getName()+"]ID["+cp.getId()+"]exe fail",er);
            if (AbstractDebugFlow.DEBUG_FLAG) {

                AbstractDebugFlow.reportNodeStatus(flowTask.getTask_id(),
                        new String[] { cp.getId(),
                                "-1" });

            }else{
                writeComponentStatusLocal(cp.getId(), -1);
            }
            Thread.sleep(100);
        }
    }

    /**
     * Logs queue size when over 300000 ms (5*60*1000) have passed since this node's last log, or
     * since the listener baseline for a new node.
     */
    private void writeQueueSize(BlockingQueue<FrmDataObj> queue,String nodeName){
        long writeTime = 0;
        if(componentAndWriteTime.containsKey(nodeName)){
            writeTime =  componentAndWriteTime.get(nodeName);
        }else{
            writeTime = queueDepthWriteTime;
        }
        if(System.currentTimeMillis()-writeTime >5*60*1000){
            log.info(nodeName+" 节点后的队列深度 Queue size =["+queue.size()+"]");
            componentAndWriteTime.put(nodeName,System.currentTimeMillis());
        }
    }
    private long time = System.currentTimeMillis();
    private long writeTime = System.currentTimeMillis();
    /**
     * Records one execution outcome: 2 for success, -1 for failure. Every 2 minutes it also checks
     * the result file and moves it aside when needed.
     */
    private void writeComponentStatusLocal(String componentId,int status) throws IOException {
        // 备份归档结果文件
        if(System.currentTimeMillis()-time>2*60*1000){
            try{
                File flowSrcFile = new File(taskResultPath);
                // When the file is over 10485760 bytes it is moved to the same name plus "1",
                // deleting any earlier backup first, so only one backup is kept.
                if(flowSrcFile.length() > 10*1024*1024){
                    File destFile = new File(taskResultPath+"1");
                    if(destFile.exists()){
                        destFile.delete();
                    }
                    FileUtils.moveFile(flowSrcFile, destFile);
                }
                // The 2-minute timer restarts only when the check completed; after an exception
                // the check repeats on the next call.
                time = System.currentTimeMillis();
            }catch(Exception e){
                log.error("备份迁移结果文件出错["+taskResultPath+"]" ,e);
            }
        }
        // A component's first outcome is written at once as "1_0" or "0_1" and is not added to its
        // counters. For example, a first success of "c1" writes "<time>_c1_1_0".
        if(!statusMap.containsKey(componentId)){
            statusMap.put(componentId, new int[2]);
            if(status == 2) {
                taskBw.write(System.currentTimeMillis()+"_"+componentId+"_"+"1_0"+"\n");
            }else if(status == -1) {
                taskBw.write(System.currentTimeMillis()+"_"+componentId+"_"+"0_1"+"\n");
            }
            taskBw.flush();
            return;
        }else{
            // Later outcomes only increment the counters; they reach the file through writeStatus
            // at most once a minute or at completion.
            int[] nums = statusMap.get(componentId);
            if(status == 2) {
                nums[0] = nums[0] + 1;
            }else if(status == -1) {
                nums[1] = nums[1] + 1;
            }
        }
        // 更新组件状态
        if(System.currentTimeMillis()-writeTime>1*60*1000){
            writeStatus();
            writeTime = System.currentTimeMillis();
        }
    }
    /**
     * Writes one line per known component with the counts gathered since the last call, e.g.
     * "<time>_c1_5_2" for 5 successes and 2 failures. It then zeroes them, so components with no
     * new outcomes get "_0_0" lines.
     */
    private void writeStatus() throws IOException{
        //将map中的状态写入到文件中
        for(String comId : statusMap.keySet()){
            taskBw.write(System.currentTimeMillis()+"_"+comId+"_"+statusMap.get(comId)[0]+"_"+statusMap.get(comId)[1]+"\n");
            statusMap.get(comId)[0] = 0;
            statusMap.get(comId)[1] = 0;
        }
        taskBw.flush();
    }

    @Override
    public void afterNodeCompleted(NodeCompletedEvent e) throws Exception {
    }
    /**
     * Returns true when the connector's source has no proxy, the source has no result yet, or no
     * script is mapped to the connector ID.
     */
    @Override
    public boolean conditionExpressionTriggered(
            ConditionExpressionTriggeredEvent e) throws Exception {
        Connector conn = e.getConnector();

        Map<String,ComponentProxy> cpMap  = (Map<String, ComponentProxy>) ctx.get("_component_proxy_map");

        ComponentProxy cp = cpMap.get(conn.getSourceRef());
		ComponentProxy targetComp = cpMap.get(conn.getTargetRef());
        if (cp == null) {
            log.debug("cp=null return true");
            // 如果连接器的前一个节点为空，认为是起始节点，默认返回true
            return true;
        }
        Result result = cp.getResult();
        if (result == null) {// 阻塞组件
            log.debug("component["+cp.getNodeName()+"] result=null return true");
            return true;
        }

        Map<String,Script> scriptMap = (Map<String,Script>)ctx.get("_script_map");
        if(scriptMap.get(conn.getId())!=null){
            TaskVO flowTask = (TaskVO) ctx.get(FLOW_TASK_VO_KEY);
            String time_ = flowTask.getTaskTimeStr();
            Object[] vars = {result.getResultStatus(),time_};
            Script script = scriptMap.get(conn.getId());
            // The script receives the source result status and the task time string; its return
            // value's text is parsed, and any text other than "true" (case ignored) yields false.
            Object obj = script.run(vars);
            boolean res = Boolean.parseBoolean(obj.toString());
            // targetComp is used only in this log line.
            log.debug("sourceComp["+cp.getNodeName()+"] and targetComp["+targetComp.getNodeName()+"] connector ConditionExpression run result:"+res);
            return res;
        }
        log.debug("no ConditionExpression return true");
        return true;
    }
    /**
     * Loads the component class by name through ComponentManager, creates an instance and attaches
     * it to the proxy. It then gives the component a fresh queue and calls init with the
     * component's XML. In debug mode it reports node status "1" first and "-1" on failure.
     */
    public void initComponent(ComponentProxy cp) throws Exception {
        if (AbstractDebugFlow.DEBUG_FLAG) {
            TaskVO flowTask = (TaskVO) ctx.get(FLOW_TASK_VO_KEY);
            AbstractDebugFlow.reportNodeStatus(flowTask.getTask_id(),
                    new String[] { cp.getId(),
                            "1" });
        }
        String componentName = cp.getName();
        // 加载类
        ComponentManager componentManager = ComponentManager
                .getComponentManager(true);
        Class<?> clazz = componentManager.getClass(componentName);
        log.debug("元件["+componentName+"]class["+clazz.getName()+"]初始化");
        // The class is looked up a second time for instantiation; the cast requires the loaded
        // class to implement Component.
        Component com = (Component) (componentManager.getClass(componentName))
                .newInstance();

        cp.setComponent(com);
        // 为每个组件分配独立的队列
        BlockingQueue<FrmDataObj> queue = new ArrayBlockingQueue<FrmDataObj>(
                100000);
        // Replaces any queue stored under this ID in the shared map, including the one created in
        // beforeProcessStarted.
        resListMap.put(cp.getId(), queue);
        Map<String,String> cpXmlMap = (Map<String,String>)ctx.get("_component_xml_map");
        String id = cp.getId();
        // IDs with "_" after the first character use the XML of their prefix, e.g. "c7_a" and
        // "c7_b" both use the XML stored for "c7".
        if(id.indexOf("_")>0){
            id = id.substring(0,id.indexOf("_"));
        }
        String xml = cpXmlMap.get(id);
        log.debug("加载元件xml="+xml);
        ctx.getLogger(cp.getComponent()).debug("------------------["
                +cp.getId()+"]["+cp.getNodeName()+"]准备执行元件init方法");
        try{
            cp.init(ctx, xml);
        }catch(ComponentInitException e){
            if (AbstractDebugFlow.DEBUG_FLAG) {
                TaskVO flowTask = (TaskVO) ctx.get(FLOW_TASK_VO_KEY);
                AbstractDebugFlow.reportNodeStatus(flowTask.getTask_id(),
                        new String[] { cp.getId(),
                                "-1" });
            }
            // Init failures are rethrown to beforeNodeTriggered, which counts them as a failed
            // execution of the node.
            throw e;
        }catch(java.lang.Error er){
            if (AbstractDebugFlow.DEBUG_FLAG) {
                TaskVO flowTask = (TaskVO) ctx.get(FLOW_TASK_VO_KEY);
                AbstractDebugFlow.reportNodeStatus(flowTask.getTask_id(),
                        new String[] { cp.getId(),
                                "-1" });
            }
            // Errors are wrapped in a checked Exception, so the caller handles them in its
            // Exception branch.
            throw new Exception(er);
        }

    }

    /**
     * Standalone check of timed queue polling: another thread waits through SysHelper.waitIt and
     * then puts a string into the queue.
     */
    public static void main(String[] args) throws Exception {
        BlockingQueue<FrmDataObj> queue = new ArrayBlockingQueue<FrmDataObj>(
                100000);
        System.out.println("start:"+StringUtil.getCurrentTime());
        final BlockingQueue<FrmDataObj> q = queue;
        new Thread(new Runnable() {
            public void run() {
                try {
                    SysHelper.waitIt(this, 1000);
                    FrmString fs = new FrmString("dddd");
                    q.put(fs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }).start();

        // Waits at most 1 second; the printed value is null if nothing arrived in time.
        FrmDataObj gfs = queue.poll(1, TimeUnit.SECONDS);
        System.out.println(gfs);
        System.out.println("end:"+StringUtil.getCurrentTime());

    }
}
