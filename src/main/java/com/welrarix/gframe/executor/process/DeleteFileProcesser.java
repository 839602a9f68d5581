/*
 * Removes old entries under one directory or under each directory matched by a path pattern with
 * "*" wildcards. main either deletes from the path directly or lets find expand the pattern into
 * the static list, then runs delete on each listed directory. delete removes top-level entries
 * older than a given number of hours, using deleteDir to empty a directory before removing it.
 */
package com.welrarix.gframe.executor.process;

import com.welrarix.gframe.common.DataProcessThread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteFileProcesser extends DataProcessThread {

	@Override
	public void dispose() {
		while (true) {

		}
	}

	public static void find(String dirStr) {
		List<String> pathList = new ArrayList<String>();
		String dirStart = dirStr.substring(0, dirStr.indexOf("*"));
		String dirEnd = dirStr.substring(dirStr.indexOf("*") + 1);

		File dir = new File(dirStart);
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				String path = dirStart + file.getName();
				pathList.add(path);
				String newDir = path + dirEnd;
				if (newDir.indexOf("*") > -1) {
					find(newDir);
				} else {
					list.add(newDir);
				}
			}
		}
	}

	public static void delete(String path, int hour) {
		System.out.println("准备删除路径：" + path);
		System.out.println("删除[" + hour + "]小时以前的数据");
		File dir = new File(path);
		if (!dir.isDirectory()) {
			System.out.println("输入路径参数非目录");
			System.exit(-1);
		}
		long current = System.currentTimeMillis();
		File[] files = dir.listFiles();
		for (File file : files) {
			long time = file.lastModified();
			// The long literal keeps the product out of int range; 24 hours gives 86,400,000 ms.
			// Only the top entry's age is checked, so an old directory goes with everything inside
			// it.
			if (current - time > hour * 60L * 60 * 1000) {
				if (file.isDirectory()) {
					// File.delete removes only empty directories, so the contents are removed
					// first, children before parents.
					deleteDir(file);
				}
				file.delete();
				System.out.println("[" + file.getName() + "]已删除");
			}
		}
	}

	public static void deleteDir(File dir) {
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				deleteDir(file);
			}
			file.delete();
			System.out.println("[" + file.getName() + "]已删除");
		}
	}

	public static List<String> list = new ArrayList<String>();

	public static void main(String[] args) {
		String path = "";
		int hour = Integer.parseInt(args[1]);
		if (path.indexOf("*") > -1) {
			find(path);
		} else {
			delete(path, hour);
		}
		for (String dir : list) {
			delete(dir, hour);
		}
	}

}
