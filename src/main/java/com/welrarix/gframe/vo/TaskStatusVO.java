/*
 * Reports the outcome of one task run: task and flow instance ids, a numeric result with
 * description, the update time and flow type, plus the parent executor and policy id for
 * sub-flows. Builder.build is the usual entry point. It copies ids from a TaskVO, stamps the
 * current node name from ZKUtil and the current time, and then calls addSubFlowInfo. toJson writes
 * eleven keys, and fromJson requires the ten besides msgtype; flowResult is carried by neither.
 */
package com.welrarix.gframe.vo;

import com.welrarix.gframe.executor.process.zk.ZKUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 流程执行器的执行状态信息。
 * 
 */
public class TaskStatusVO{
    
    /** 执行流程定义*/
    public static String execute_flow_type = "execute";
    /** 激活流程定义*/
    public static String active_flow_type = "active";
	private String taskid;
	/**
	 * 流程ID标识，流程ID唯一确定
	 */
	private String flow_ins_id;

	public String getExcutor_id() {
        return excutor_id;
    }

    public void setExcutor_id(String excutor_id) {
        this.excutor_id = excutor_id;
    }

	/**
	 * 执行结果
	 */
	private int result;
	/**
	 * 执行结果信息，主要表示成功或者失败原因信息。
	 */
	private String description;
	/**
	 * 状态的更新时间
	 */
	private long update_time;
	/**
	 * 流程类型，默认是执行器执行的流程
	 */
	private String flowType="execute";
	/**
	 * 目标执行器ID
	 */
	private String excutor_id;
	/**
	 * 父执行器ID
	 */
	private String parent_executor_id="";
	private boolean isSubFlow=false;
	private String policy_id="";
	
	/**
	 * Defaults to the same text as execute_flow_type; build overwrites it with its flowExecuteType
	 * argument.
	 */
	public String getFlowType() {
		return flowType;
	}

	public void setFlowType(String flowType) {
		this.flowType = flowType;
	}

	/**
	 * Milliseconds since the epoch, as set by build from System.currentTimeMillis.
	 */
	public long getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(long update_time) {
		this.update_time = update_time;
	}

	public String getTaskid() {
		return taskid;
	}

	public void setTaskid(String taskid) {
		this.taskid = taskid;
	}

	public String getFlow_ins_id() {
		return flow_ins_id;
	}

	public void setFlow_ins_id(String flow_ins_id) {
		this.flow_ins_id = flow_ins_id;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The JSON key is excutor_id with that spelling, matching what fromJson reads.
	 */
	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("msgtype", this.getClass().getSimpleName());
		json.put("taskid", this.taskid);
		json.put("flow_ins_id", this.flow_ins_id);
		json.put("excutor_id", this.excutor_id);
		json.put("result", this.result);
		json.put("description", this.description);
		json.put("update_time", this.update_time);
		json.put("flowType", this.flowType);
		json.put("parent_executor_id", parent_executor_id);
		json.put("isSubFlow", isSubFlow);
		json.put("policy_id", policy_id);
		return json.toString();
	}

	/**
	 * Unlike PolicyVO, every key is mandatory here and a missing one throws JSONException, so
	 * input must carry all ten keys that toJson writes besides msgtype.
	 */
	public void fromJson(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		this.setTaskid(obj.getString("taskid"));
		this.setFlow_ins_id(obj.getString("flow_ins_id"));
		this.setResult(obj.getInt("result"));
		this.setDescription(obj.getString("description"));
		this.setUpdate_time(obj.getLong("update_time"));
		this.setExcutor_id(obj.getString("excutor_id"));
		this.setFlowType(obj.getString("flowType"));
		this.setParent_executor_id(obj.getString("parent_executor_id"));
		this.setSubFlow(obj.getBoolean("isSubFlow"));
		this.setPolicy_id(obj.getString("policy_id"));
	}
	
    /**
     * Sub-flow fields are copied only when the task's policy has isSubFlow set; otherwise they
     * keep their defaults of false and empty strings. flowResult is taken from the task parameter
     * microkey for any non-null task, and it becomes null when that parameter is absent.
     */
    public void addSubFlowInfo(TaskVO taskVO)
    {
        if(taskVO!=null&&taskVO.getPolicyvo()!=null&&taskVO.getPolicyvo().isSubFlow())
        {
            this.setSubFlow(true);
            this.setParent_executor_id(taskVO.getPolicyvo().getParent_executor_id());
            this.setPolicy_id(taskVO.getPolicyvo().getPolicy_id());
        }
        if(taskVO!=null)
            setFlowResult(taskVO.getPara("microkey"));
    }

    public void setParent_executor_id(String parent_executor_id) {
        this.parent_executor_id = parent_executor_id;
    }

    public String getParent_executor_id() {
        return parent_executor_id;
    }

    public void setSubFlow(boolean isSubFlow) {
        this.isSubFlow = isSubFlow;
    }

    public boolean isSubFlow() {
        return isSubFlow;
    }

    public void setPolicy_id(String policy_id) {
        this.policy_id = policy_id;
    }

    public String getPolicy_id() {
        return policy_id;
    }
    
    /**执行流程的结果标示符，取自任务参数microkey*/
    private String flowResult;
    
    public String getFlowResult() {
        return flowResult;
    }

    public void setFlowResult(String flowResult) {
        this.flowResult = flowResult;
    }


    /**
     * 创建方式创建VO对象
     */
    public static class Builder {

        /**
         * Only the static build method creates instances; the Builder itself is never
         * instantiated.
         */
        private Builder(){}

        /**
         * 创建方式创建VO对象
         * @param task 传入TaskVO带来标识信息：任务ID，流程实例ID，子流程信息，子流程结果
         * @param result 传入执行程序返回值
         * @param description 传入执行程序描述信息
         * @param flowExecuteType 传入流程执行类型，激活流程或者执行执行流程
         * @return 新建的状态对象
         */
        public static TaskStatusVO build(TaskVO task, int result, String description, String flowExecuteType) {
            // task must not be null, because its ids are read here before any check.
            TaskStatusVO taskStatus = new TaskStatusVO();
            taskStatus.setTaskid(task.getTask_id());
            taskStatus.setFlow_ins_id(task.getFlow_ins_id());
            taskStatus.setResult(result);
            taskStatus.setDescription(description);
            
            /**
             * 设置执行器ID
             */
			try {
				// Any failure to get the node name is rethrown unchecked as IllegalStateException,
				// so build never returns a status without an executor id.
				taskStatus.setExcutor_id(ZKUtil.getCurrentNodeName());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
            /**
             * 更新时间为当前时间
             */
            taskStatus.setUpdate_time(System.currentTimeMillis());
            taskStatus.setFlowType(flowExecuteType);
            //设置子流程信息
            taskStatus.addSubFlowInfo(task);
            return taskStatus;
        }

    }
}
