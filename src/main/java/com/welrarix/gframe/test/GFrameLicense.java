/*
 * Holds license data for the License interface, with a getter and setter for each field and a
 * toString that lists all five fields. TestSecurity passes a new instance to
 * LicenseManager.getLicense and casts the returned object back to this type.
 */
package com.welrarix.gframe.test;

import com.welrarix.gframe.util.license.common.License;

import java.util.Date;
import java.util.List;

class GFrameLicense implements License {
    private String CPU;
    private Date effectiveData; // 有效期
    private Integer serverNum;
    private String  mac;
    /**
     * Holds class names; TestSecurity checks a component's fully qualified name against this list.
     */
    private List<String>  functionList;
  
    
	public String getCPU() {
		return CPU;
	}
	public void setCPU(String cPU) {
		CPU = cPU;
	}
	public Date getEffectiveData() {
		return effectiveData;
	}
	public void setEffectiveData(Date effectiveData) {
		this.effectiveData = effectiveData;
	}
	public Integer getServerNum() {
		return serverNum;
	}
	public void setServerNum(Integer serverNum) {
		this.serverNum = serverNum;
	}
	public String getMac() {
		return mac;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public List<String> getFunctionList() {
		return functionList;
	}
	public void setFunctionList(List<String> functionList) {
		this.functionList = functionList;
	}
	@Override
	public String toString() {
		return "GFrameLicense [CPU=" + CPU + ", effectiveData=" + effectiveData + ", serverNum=" + serverNum + ", mac="
				+ mac + ", functionList=" + functionList + "]";
	}
    
    
}
