/*
 * First-in, first-out queue of one policy's pending tasks. Every queue method is synchronized on
 * the group, so different threads can add and take tasks.
 */
package com.welrarix.gframe.controller.action.schedule;

import com.welrarix.gframe.vo.TaskVO;

import java.util.ArrayList;
import java.util.List;

public class TaskGroup {
	private String policyId;
	private List<TaskVO> taskList= new ArrayList<TaskVO>();

	public TaskGroup(String policyId) {
		this.policyId=policyId;
	}
	public synchronized int size(){
		return this.taskList.size();
	}

	public synchronized void addTask(TaskVO task) {
		this.taskList.add(task);
	}

	public synchronized void addTask(List<TaskVO> list) {
		this.taskList.addAll(list);
	}

	/**
	 * Returns null on an empty queue.
	 */
	public synchronized TaskVO getTask() {
		if (this.taskList.size()>0) {
			return this.taskList.remove(0);
		}
		return null;

	}

	/**
	 * Removes up to num tasks from the front, in order; num of 0 or less, or an empty queue, gives
	 * an empty list.
	 */
	public synchronized List<TaskVO> getTasks(int num) {
		List<TaskVO> list=new ArrayList<TaskVO>();
		if(taskList.size()==0){
			return list;
		}
		int n=num;
		if(num>taskList.size()){
			n=taskList.size();
		}
		for(int i=0;i<n;i++){
			list.add(this.taskList.remove(0));
		}
		return list;
	}
	public synchronized void clearTask(){
		this.taskList.clear();
	}
	public String getPolicyId() {
		return policyId;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

}
