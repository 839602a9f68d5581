/*
 * Collects the output data objects of an execution together with a status code, status text and
 * description. setOutputData replaces the list with one item, addFrmDataObj appends, and
 * getOutputData returns the first item or null when the list is empty.
 */
package com.welrarix.gframe.executor.data;

import java.util.ArrayList;
import java.util.List;

public class Result {
	//定义List用于存储多个输出数据
	private List<FrmDataObj> outputDataList = new ArrayList<FrmDataObj>();
	//结果状态码
	private int resultStatus = 0;
	//状态信息
	private String statusStr = "";
	//描述
	private String description = "";

	public String getStatusStr() {
		return statusStr;
	}

	public void setStatusStr(String statusStr) {
		this.statusStr = statusStr;
	}


	public FrmDataObj getOutputData() {
		if (outputDataList.size()>0) {
			return outputDataList.get(0);
		}else{
			return null;	
		}
	}

	public List<FrmDataObj> getOutputDataList() {
		// Returns the live list, so changes the caller makes show in this result.
		return outputDataList;
	}
	
	public void setOutputData(FrmDataObj outputData) {
		outputDataList.clear();
		outputDataList.add(outputData);
	}

	public int getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(int resultStatus) {
		this.resultStatus = resultStatus;
	}
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public void addFrmDataObj(FrmDataObj outputData){
		outputDataList.add(outputData);
	}
}
