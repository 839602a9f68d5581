/*
 * Deletes files older than a retention period under a path: a single file is checked by its
 * last-modified time, while a directory is walked recursively, expired files are removed, and
 * folders left empty are removed too. Every age check compares against the one timestamp taken
 * when taskDelFile starts, so a long walk does not move the cutoff.
 */
package com.welrarix.gframe.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileDelRegUtil {

	private static Log logger = LogFactory.getLog(FileDelRegUtil.class);	

	/**
	 * 删除文件方法类
	 * 
	 * @param fileUrl
	 *            需要删除的文件目录
	 * @param retainTime
	 *            文件保留的时间，以小时为单位或者是天为单位。
	 * @param timeUnit
	 *            传入的是“day”或者“hour”字符串，如果不是这两个字符串，就记录错误日志并返回
	 */
	public static void taskDelFile(String fileUrl,
			Integer retainTime, String timeUnit) {
		Long currentTimeMS = System.currentTimeMillis();// 当前时间换算成ms
		if (retainTime < 0) {
			logger.error("保存时间不能小于0");
			return;
		}
		File file = new File(fileUrl);
		if (!file.exists()) {
			logger.error("您指定的目录不存在！！");
			return;
		}
		long retainTimeMS = 0;
		if ("day".equalsIgnoreCase(timeUnit)) {
			// For 2 days this gives 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms; the 24L makes the
			// product long, so large retention values do not overflow int.
			retainTimeMS = retainTime * 24L * 60 * 60 * 1000;
		} else if ("hour".equalsIgnoreCase(timeUnit)) {
			retainTimeMS = retainTime * 60L * 60 * 1000;
		} else {
			logger.error("输出了不识别的时间单位"+timeUnit);
			return;
		}
		// 分两种情况：直接是文件则判断是否过期后删除；是文件夹则递归遍历其中的文件
		if (file.isFile()) {// 如果是文件
			Long time = file.lastModified();
			Boolean isOverTime = isFileOverTime(time, retainTimeMS,
					currentTimeMS);
			if (isOverTime) {
				file.delete();
			}
		} else {
			// 从目录遍历
			getFiles(fileUrl, retainTimeMS, currentTimeMS);
		}
	}

	/**
	 * 通过递归方式，遍历该目录下的文件，如果真的有文件夹就一直向里面深入，直到里面全部是文件为止，然后循环判断文件是否可以删除，
	 * 然后删除，完毕之后，判断文件夹是否可以删除
	 * 
	 * @param filePath
	 */
	private static void getFiles(String filePath, Long retainTimeMS,
			Long currentTimeMS) {
		// An already empty directory is deleted and the scan of it ends; this includes the
		// starting directory passed to taskDelFile.
		if (dropFolders(new File(filePath))) {// 如果是空目录就删掉就可以了
			return;
		}
		Map<String, Boolean> filesMap = new HashMap<String, Boolean>();
		File root = new File(filePath);
		File[] files = root.listFiles();
		int count = 0;
		File parentFile = null;
		for (File file : files) {
			count++;
			if (file.isDirectory()) {// 判断是文件还是文件夹
				getFiles(file.getAbsolutePath(), retainTimeMS, currentTimeMS);// 如果是文件夹继续向内寻找
			} else {
				Long time = file.lastModified();
				Boolean isOverTime = isFileOverTime(time, retainTimeMS,
						currentTimeMS);
				// Deletion is deferred: each file's expiry is recorded by absolute path here, and
				// expired files are deleted after the loop.
				filesMap.put(file.getAbsolutePath(), isOverTime);
			}
			// The last entry's parent is always the directory being scanned; parentFile stays null
			// only for an empty listing, which the empty-directory check above has already
			// returned on.
			if (count == files.length) {// 文件总个数与循环值相等判断是不是最后一个
				parentFile = file.getParentFile();
			}
		}
		// 文件已经加入到Map中
		if (filesMap.size() != 0) {// 列表中含有文件的判断
			for (Map.Entry<String, Boolean> entry : filesMap.entrySet()) {// 循环所有的文件，查看哪些符合条件
				Boolean shoudDel = entry.getValue();
				if (shoudDel) {// 如果这个文件应该删除
					File delFile = new File(entry.getKey());
					boolean isDelSuccess = delFile.delete();// 执行删除
					if (isDelSuccess) {// 如果删除成功，打印一条记录
						logger.info(delFile.getAbsoluteFile() + "文件成功删除");
					} else {
						logger.info(delFile.getAbsoluteFile() + "文件删除失败");
					}
				}
			}
		}
		
		// Runs after subdirectories were handled and expired files deleted, so a directory emptied
		// by this pass is removed; a subdirectory emptied by its own recursive call was already
		// removed there.
		dropFolders(parentFile);// 如果是空目录就删掉就可以了
	}

	// 判断传入的是否全部为true,若全部为true 说明该目录下可以全部删掉，则可以删掉这个目录
	@SuppressWarnings("unused")
	private static Boolean isDropFileMap(Map<String, Boolean> filesMap) {
		// Returns true for an empty map and turns false at the first file that has not expired.
		Boolean isDrop = true;
		for (Map.Entry<String, Boolean> entry : filesMap.entrySet()) {
			if (!entry.getValue()) {
				isDrop = false;
				break;
			}
		}
		return isDrop;
	}

	// 如果目录为空则删除文件夹
	private static Boolean dropFolders(File Folder) {
		// Deletes the folder only when list() reports no entries, and returns true in that case
		// whatever delete returns.
		Boolean isDrop = false;
		String[] fileStr = Folder.list();
		if (fileStr.length <= 0) {
			Folder.delete();
			isDrop = true;
		}
		return isDrop;
	}

	// 判断传入文件是否已经过期
	private static Boolean isFileOverTime(Long time, Long retainTimeMS,
			Long currentTimeMS) {
		Boolean isOverTime = false;
		// The comparison is strict, so a file exactly retainTimeMS old is kept; with a retention
		// of 0, anything last modified before the start timestamp is deleted.
		Long timeMistake = currentTimeMS - time;
		if (timeMistake > retainTimeMS) {// 如果时间差超过保留时间，就把值设置成为true
			isOverTime = true;
		}
		return isOverTime;
	}

}
