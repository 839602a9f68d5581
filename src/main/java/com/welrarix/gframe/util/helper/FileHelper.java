/*
 * Marks a state by whether a file exists: enable creates the file and any missing parent folders,
 * and disable deletes it; copyFile copies a file and overwrites any existing target.
 */
package com.welrarix.gframe.util.helper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * 标志文件：enable 建立文件，disable 删除文件
 */
public class FileHelper {
	private final File file;

	public FileHelper(String path) {
		this.file = new File(path);
	}

	public void enable() throws IOException {
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// createNewFile returns false when the file already exists, so calling enable twice does
		// not fail.
		file.createNewFile();
	}

	public void disable() {
		file.delete();
	}

	public static void copyFile(String src, String dest) throws IOException {
		File target = new File(dest);
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		Files.copy(Paths.get(src), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
