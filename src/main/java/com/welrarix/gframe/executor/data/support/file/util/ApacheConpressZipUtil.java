package com.welrarix.gframe.executor.data.support.file.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Unzips with Apache Commons Compress and returns the files written.
 */
public class ApacheConpressZipUtil {
	public List<String> unzipFile(String path, String destDir) throws IOException {
		List<String> written = new ArrayList<String>();
		File dest = new File(destDir);
		String base = dest.getCanonicalPath() + File.separator;
		ZipFile zip = new ZipFile(path);
		try {
			for (Enumeration<ZipArchiveEntry> en = zip.getEntries(); en.hasMoreElements();) {
				ZipArchiveEntry entry = en.nextElement();
				File target = new File(dest, entry.getName());
				if (!target.getCanonicalPath().startsWith(base)) {
					throw new IOException("zip entry outside the destination: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				Files.copy(zip.getInputStream(entry), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				written.add(target.getPath());
			}
		} finally {
			zip.close();
		}
		return written;
	}
}
