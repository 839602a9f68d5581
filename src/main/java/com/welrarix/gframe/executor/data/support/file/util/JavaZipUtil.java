package com.welrarix.gframe.executor.data.support.file.util;

import com.welrarix.gframe.util.zip.UnZip;

import java.io.IOException;
import java.util.List;

/**
 * Unzips with the JDK's java.util.zip.
 */
public class JavaZipUtil {
	public List<String> unZip(String path, String destDir) throws IOException {
		return new UnZip(path, destDir).deCompress();
	}
}
