/*
 * Finds .java files recursively under a source directory, reads each one as GBK lines and writes
 * them as UTF-8 to the same relative path under a destination directory.
 */
package com.welrarix.gframe.util;

import java.io.File;
import java.util.Collection;

import org.apache.commons.io.FileUtils;

/**
 * 项目 GFrame 下的 src下文件GBK格式的文件转换为UTF-8格式
 * 
 *
 */
@SuppressWarnings("unchecked")
public class GbkFile2Utf8 {
	public static void main(String[] args) throws Exception {
		String srcDirPath = "C:\\Users\\sampleuser\\Desktop\\1\\src\\";
		String utf8DirPath = "C:\\Users\\sampleuser\\Desktop\\1\\dest\\";

		Collection<File> javaGbkFileCol = FileUtils.listFiles(new File(srcDirPath), new String[] { "java" }, true);
		for (File javaGbkFile : javaGbkFileCol) {
			// The relative path assumes that every absolute path starts with srcDirPath exactly as
			// it is written.
			String utf8FilePath = utf8DirPath + javaGbkFile.getAbsolutePath().substring(srcDirPath.length());
			FileUtils.writeLines(new File(utf8FilePath), "UTF-8", FileUtils.readLines(javaGbkFile, "GBK"));
		}
	}

}
