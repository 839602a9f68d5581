/*
 * Holds one batch result: a file list, a list of ME names with a separately kept size, and the
 * batch id, data time, OMC id and table name strings. It is a collection object but reports type
 * 0, which matches no FrmDataObj constant.
 */
package com.welrarix.gframe.executor.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FrmGcpParserResult extends FrmCollection {
	private String batch_id = null;
	private List<File> fileList = new ArrayList<File>();
	/**
	 * Set independently of meList; nothing keeps it equal to meList.size().
	 */
	private int meListSize = 0;
	private List<String> meList = new ArrayList<String>();
	private String dataTime = null;
	private String omcId = null;
	private String tableName = null;
	
	/**
	 * Returns the live list, so changes made by callers show up here.
	 */
	public List<File> getFileList() {
		return fileList;
	}

	public void setFileList(List<File> fileList) {
		this.fileList = fileList;
	}

	public String getDataTime() {
		return dataTime;
	}

	public void setDataTime(String dataTime) {
		this.dataTime = dataTime;
	}

	@Override
	public int getDataType() {
		return 0;
	}

	@Override
	public void clear() {
		if (this.fileList != null)
			this.fileList.clear();
	}

	/**
	 * Copies both lists into fresh lists holding the same elements, and copies the scalar fields.
	 * Both lists must be non-null.
	 */
	public FrmGcpParserResult clone() {
		FrmGcpParserResult frmGcpParserResult = new FrmGcpParserResult();
		frmGcpParserResult.getFileList().addAll(this.getFileList());
		frmGcpParserResult.setDataTime(this.getDataTime());
		frmGcpParserResult.setBatch_id(this.getBatch_id());
		frmGcpParserResult.getMeList().addAll(this.getMeList());
		frmGcpParserResult.setMeListSize(this.getMeListSize());
		frmGcpParserResult.setOmcId(this.getOmcId());
		frmGcpParserResult.setTableName(this.getTableName());
		return frmGcpParserResult;
	}

	public int getMeListSize() {
		return meListSize;
	}

	public void setMeListSize(int meListSize) {
		this.meListSize = meListSize;
	}

	public List<String> getMeList() {
		return meList;
	}

	public void setMeList(List<String> meList) {
		this.meList = meList;
	}

	public String getBatch_id() {
		return batch_id;
	}

	public void setBatch_id(String batch_id) {
		this.batch_id = batch_id;
	}

	public String getOmcId() {
		return omcId;
	}

	public void setOmcId(String omcId) {
		this.omcId = omcId;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

}
