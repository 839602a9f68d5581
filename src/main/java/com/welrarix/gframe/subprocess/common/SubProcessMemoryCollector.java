/*
 * Samples the JVM's used heap in megabytes about every ten seconds while the thread runs, and
 * keeps a running maximum and a running mean. After each sample it appends a timestamped record of
 * both figures to memoryRecord.txt in the working directory. dispose drives the loop, and
 * getSubProcessMemory takes each sample and advances the count the mean depends on.
 * writeRecordResult opens the file once and reuses the writer for every later record.
 */
package com.welrarix.gframe.subprocess.common;

import com.welrarix.gframe.common.DataProcessThread;
import com.welrarix.gframe.common.constant.SysEnvVar;
import com.welrarix.gframe.util.StringUtil;
import com.welrarix.gframe.util.helper.SysHelper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 记录子流程运行状况
 */
public class SubProcessMemoryCollector extends DataProcessThread {
	protected static Log log = LogFactory.getFactory().getInstance(
			SubProcessMemoryCollector.class); // log日志


	private String memoryRecordFile = "memoryRecord.txt";
	/**
	 * Stays open between calls once writeRecordResult first creates it.
	 */
	private BufferedWriter bw = null;
	private long useMaxMemory = 0; //子流程最大内存
	private long useAvgMemory = 0; //平均内存
	private int collectorCount = 0; // 收集次数
	/**
	 * 单元程序处理方法
	 */
	@Override
	public void dispose() {
		log.info("start SubProcessMemoryCollector");
		// -1 marks that no sample has been taken yet, so the first pass samples at once.
		long startTime = -1;
		while (this.isStart()) {
			try {
				// Between samples the loop keeps re-checking in short 10 ms waits until more than
				// 10000 ms have passed since the last sample.
				if(startTime>=0 && System.currentTimeMillis()-startTime<=10000){
					SysHelper.waitIt(this, 10);
				}else{
					long useMemory = getSubProcessMemory();
					startTime = System.currentTimeMillis();
					if (useMemory > useMaxMemory) {
						useMaxMemory =  useMemory;
					}

					// getSubProcessMemory has already incremented collectorCount, so it is at
					// least 1 here; with integer division, samples 100 then 201 give a mean of
					// 100, then (100*1+201)/2 = 150.
					useAvgMemory = (useAvgMemory * (collectorCount-1) + useMemory) / collectorCount;
					
					writeRecordResult(useMemory,startTime);
				}
			} catch (Throwable e) {
				// Any error is logged and the loop carries on with the next pass.
				log.error("SubProcessMemoryCollector error~", e);
			} 
		}
	}

	/**
	 * 记录收集结果
	 * @param useMemory
	 * @param curretTime
	 */
	private void writeRecordResult(long useMemory,long curretTime) {
		try {
			// Opened lazily in append mode, so records from earlier runs in the same directory are
			// kept.
			if (bw == null) {
				String resultFilePath = new StringBuilder(
						String.valueOf(System.getProperty("user.dir"))).append(
								SysEnvVar.SYS_FILE_SPARATOR).append(memoryRecordFile).toString();
				bw = new BufferedWriter(
						new FileWriter(resultFilePath, true));

			}
			String time = StringUtil.Date2String(new Date(curretTime));
			StringBuilder sb = new StringBuilder();
			sb.append("****************************").append("\n");
			sb.append("currentTime[").append(time).append("]\n");
			sb.append("useMaxMemory[").append(useMaxMemory).append("],useAvgMemory[").append(useAvgMemory).append("]\n");
			sb.append("****************************").append("\n");
			
			
			bw.write(sb.toString());
		} catch (IOException e) {
			log.error("SubProcessMemoryCollector  writeRecordResult fail", e);
		} finally {
			try {
				if (bw != null) {
					// Flushed after each record because the writer stays open between calls.
					bw.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 取得子流程内存信息
	 * @return
	 */
	private long getSubProcessMemory() {
		collectorCount ++;
		// Used memory is total heap minus free heap, each truncated to whole megabytes before
		// subtracting.
		long freeMemory = Runtime.getRuntime().freeMemory() / 1024 / 1024;
		long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
		long totalMemory = Runtime.getRuntime().totalMemory() / 1024 / 1024;
		return (totalMemory-freeMemory);
	}
	
	
	/**
	 * Prints the same three Runtime figures once, as a standalone check.
	 */
	public static void main(String[] args){
		long freeMemory = Runtime.getRuntime().freeMemory() / 1024 / 1024;
		long maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;
		long totalMemory = Runtime.getRuntime().totalMemory() / 1024 / 1024;
		System.out.println(new StringBuilder("freeMemory[").append(freeMemory).append("],maxMemory[").
				append(maxMemory).append("],totalMemory[").append(totalMemory).append("]").toString());
		
	}
}
