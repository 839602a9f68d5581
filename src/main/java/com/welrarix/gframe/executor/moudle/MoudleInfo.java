/*
 * Carries the metadata of one module package read from its version.xml: name, catalog, version,
 * main class and relative lib, logback and log4j paths, plus the module's absolute directory. The
 * static strings hold the file name and the element names that MoudleManager looks up. The path
 * methods join the module directory with one relative path. getJavaStartLibParams walks the lib
 * directory recursively and builds a ':'-joined list of every file's absolute path. getUniqueId
 * joins catalog, name and version into the key under which MoudleManager stores the module.
 */
package com.welrarix.gframe.executor.moudle;

import com.welrarix.gframe.common.constant.SysEnvVar;

import java.io.File;

public class MoudleInfo {

	/**
	 * File name that MoudleManager matches among the files of a module directory.
	 */
	public static String versionFile = "version.xml";
	
	/**
	 * These element-name strings are passed to MoudleManager.getElementValue when version.xml is
	 * parsed.
	 */
	public static String moudleName = "moudleName";
	
	public static String moudleCatalog = "moudleCatalog";
	
	public static String moudleVersion = "moudleVersion";
	
	public static String logbackPath_ = "logbackPath";
	
	public static String log4jPath_ = "log4jPath";
	
	public static String mainClass_ = "mainClass";
	
	public static String libPath_ = "libPath";
	
	//组件包名称
	private String name;
	//组件包目录
	private String catalog;
	//版本号
	private String version;
	//main类，以千万包名加类名
	private String mainClass;
	//库在包中的相对路径
	private String libPath;
	//logback文件所在位置
	private String logbackPath;
	//log4j文件所在位置
	private String log4jPath;
	//当前包所在目录的绝对路经
	private String moudleDirAbsolutePath;
	//当前版本文件路径
	private String moudleVersionFileAbsolutePath;
	
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("name[").append(this.name).append("],");
		builder.append("catalog[").append(this.catalog).append("],");
		builder.append("version[").append(this.version).append("],");
		builder.append("mainClass[").append(this.mainClass).append("],");
		builder.append("libPath[").append(this.libPath).append("],");
		builder.append("logbackPath[").append(this.logbackPath).append("],");
		builder.append("log4jPath[").append(this.log4jPath).append("],");
		builder.append("moudleDirAbsolutePath[").append(this.moudleDirAbsolutePath).append("],");
		builder.append("moudleVersionFileAbsolutePath[").append(this.moudleVersionFileAbsolutePath).append("],");
		// getJavaStartLibParams reads the file system and throws when the lib directory is
		// missing; in that case the stack trace is printed and the JavaStartLibParams entry is
		// left out of the text.
		try {
			builder.append("JavaStartLibParams[").append(this.getJavaStartLibParams()).append("],");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return builder.toString();
	}
	
	/**
	 * 获得组件包启动jar参数
	 * @return
	 * @throws Exception
	 */
	public String getJavaStartLibParams()throws Exception{
		
		// The absolute lib path comes from getMoudleLibAbsolutePath, so moudleDirAbsolutePath and
		// libPath must both be set before this call.
		File moudleLibFile = new File(this.getMoudleLibAbsolutePath());
		if(!moudleLibFile.exists())
			throw new Exception("libPath["+moudleLibFile.getAbsolutePath()+"] is not exists");
		StringBuilder builder = new StringBuilder();
		getJavaStartLibParams(moudleLibFile,builder);
		// Each file is followed by ':', so the last character is cut off; for a.jar and sub/b.jar
		// under /m/lib the result is "/m/lib/a.jar:/m/lib/sub/b.jar". If the tree holds no files,
		// the builder is empty and substring(0, -1) throws.
		return builder.toString().substring(0, builder.length()-1);
		
	}
	/**
	 * 递归jar包参数
	 * @param file
	 * @param builder
	 */
	private void getJavaStartLibParams(File file,StringBuilder builder){
		
		// File.listFiles gives no ordering guarantee, so the order of entries in the result can
		// vary between file systems.
		File[] libs = file.listFiles();
		for(File lib:libs){
			if(lib.isDirectory())
				getJavaStartLibParams(lib,builder);
			else
				builder.append(lib.getAbsolutePath()).append(":");
		}
	}
	
	/**
	 * 获得组件包lib路径
	 * @return lib路径
	 */
	public String getMoudleLibAbsolutePath(){
		// Ensures exactly one separator at the join: with a base of "/opt/m" and a libPath of
		// "/lib", the trailing separator is added, the leading one is stripped, and the result is
		// "/opt/m/lib". Only a single leading separator is removed.
		String basePath = this.moudleDirAbsolutePath;
		if(basePath.endsWith(SysEnvVar.SYS_FILE_SPARATOR) == false)
			basePath += SysEnvVar.SYS_FILE_SPARATOR;
		String libFullPath = this.libPath;
		if(libFullPath.startsWith(SysEnvVar.SYS_FILE_SPARATOR))
			libFullPath = libFullPath.substring(1);
		libFullPath = basePath + libFullPath;
		return libFullPath;
	}
	 

	/**
	 * 获得组件包logback路径
	 * @return 获得组件包logback路径
	 */
	public String getMoudleLogbackAbsolutePath(){
		// Same joining rule as getMoudleLibAbsolutePath, applied to logbackPath.
		String basePath = this.moudleDirAbsolutePath;
		if(basePath.endsWith(SysEnvVar.SYS_FILE_SPARATOR) == false)
			basePath += SysEnvVar.SYS_FILE_SPARATOR;
		String logbackFullPath = this.logbackPath;
		if(logbackFullPath.startsWith(SysEnvVar.SYS_FILE_SPARATOR))
			logbackFullPath = logbackFullPath.substring(1);
		logbackFullPath = basePath + logbackFullPath;
		return logbackFullPath;
	}
	
	/**
	 * 获得组件包log4j路径
	 * @return 获得组件包log4.j路径
	 */
	public String getMoudleLog4jAbsolutePath(){
		// Same joining rule as getMoudleLibAbsolutePath, applied to log4jPath.
		String basePath = this.moudleDirAbsolutePath;
		if(basePath.endsWith(SysEnvVar.SYS_FILE_SPARATOR) == false)
			basePath += SysEnvVar.SYS_FILE_SPARATOR;
		String log4jFullPath = this.log4jPath;
		if(log4jFullPath.startsWith(SysEnvVar.SYS_FILE_SPARATOR))
			log4jFullPath = log4jFullPath.substring(1);
		log4jFullPath = basePath + log4jFullPath;
		return log4jFullPath;
	}
	
	
	/**
	 * 获得组件包唯一标识
	 * @return 组件包唯一标识
	 */
	public String getUniqueId(){
		return getUniqueId(this.catalog,this.name,this.version);
	}
	
	/**
	 * 获得组件包唯一标识
	 * @param catalog_ 组件包目录
	 * @param name_ 组件包名称
	 * @param version_ 版本号
	 * @return 组件包唯一标识
	 */
	public static String getUniqueId(String catalog_,String name_,String version_){
		// Catalog "core", name "gcache" and version "3.0" give "core_gcache_3.0". A null part is
		// appended as the text "null".
		StringBuilder builder = new StringBuilder();
		builder.append(catalog_).append("_").append(name_).append("_").append(version_);
		return builder.toString();
	}
	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCatalog() {
		return catalog;
	}
	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getMainClass() {
		return mainClass;
	}
	public void setMainClass(String mainClass) {
		this.mainClass = mainClass;
	}
	public String getLibPath() {
		return libPath;
	}
	public void setLibPath(String libPath) {
		this.libPath = libPath;
	}
	public String getLogbackPath() {
		return logbackPath;
	}
	public void setLogbackPath(String logbackPath) {
		this.logbackPath = logbackPath;
	}
	public String getLog4jPath() {
		return log4jPath;
	}
	public void setLog4jPath(String log4jPath) {
		this.log4jPath = log4jPath;
	}
	/**
	 * This accessor pair reads and writes the field moudleDirAbsolutePath, the base directory used
	 * by every path method above.
	 */
	public String getMoudleAbsolutePath() {
		return moudleDirAbsolutePath;
	}
	public void setMoudleAbsolutePath(String moudleAbsolutePath) {
		this.moudleDirAbsolutePath = moudleAbsolutePath;
	}
	
	public String getMoudleVersionFileAbsolutePath() {
		return moudleVersionFileAbsolutePath;
	}

	public void setMoudleVersionFileAbsolutePath(
			String moudleVersionFileAbsolutePath) {
		this.moudleVersionFileAbsolutePath = moudleVersionFileAbsolutePath;
	}
}
