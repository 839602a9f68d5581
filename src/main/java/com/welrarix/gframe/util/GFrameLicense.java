/*
 * Bean that carries the license fields. MercuryUtil passes a new instance to
 * LicenseManager.getLicense and reads the CPU, MAC, expiry, server count and function list of the
 * object it returns.
 */
package com.welrarix.gframe.util;

import com.welrarix.gframe.util.license.common.License;

import java.util.Date;
import java.util.List;

class GFrameLicense implements License {
	private String CPU;
	/**
	 * Expiry day: registLicense refuses a license on or after this day, and getlastDay counts the
	 * whole days until it.
	 */
	private Date effectiveData;
	private Integer serverNum;
	private String mac;
	/**
	 * Fully qualified class names, which isEWelcom matches exactly.
	 */
	private List<String> functionList;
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
		return "GFrameLicense [CPU=" + CPU + ", effectiveData="
				+ effectiveData + ", serverNum=" + serverNum + ", mac=" + mac
				+ ", functionList=" + functionList + "]";
	}	
	
	
}
