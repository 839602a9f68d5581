/*
 * Lists and extracts the entries of a zip archive through java.util.zip.ZipFile, which each method
 * opens and closes on its own. getCompressDetail only records each entry's name and folder flag.
 * deCompress writes each file entry below the destination folder, stops on any entry whose
 * resolved path leaves that folder, and returns the paths it wrote.
 */
package com.welrarix.gframe.util.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 将zip包解压到指定目录
 */
public class UnZip {
	/** One entry of the package: its path inside the package and whether it is a folder. */
	public static class CompressDetail {
		/**
		 * The entry name as stored in the archive, with '/' separators; a folder entry ends in
		 * '/'.
		 */
		public String itemPathName;
		public boolean isDir;
	}

	private final String zipFile;
	private final String destDir;

	public UnZip(String zipFile, String destDir) {
		this.zipFile = zipFile;
		this.destDir = destDir;
	}

	public CompressDetail[] getCompressDetail() throws IOException {
		List<CompressDetail> details = new ArrayList<CompressDetail>();
		ZipFile zip = new ZipFile(zipFile);
		try {
			for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
				ZipEntry entry = en.nextElement();
				CompressDetail detail = new CompressDetail();
				detail.itemPathName = entry.getName();
				detail.isDir = entry.isDirectory();
				details.add(detail);
			}
		} finally {
			zip.close();
		}
		// An archive with no entries gives an empty array, not null.
		return details.toArray(new CompressDetail[0]);
	}

	/** Extracts every entry under the destination folder and returns the files written. */
	public List<String> deCompress() throws IOException {
		List<String> written = new ArrayList<String>();
		File dest = new File(destDir);
		// The trailing separator makes the prefix check match only real children: with a base of
		// /tmp/out/, an entry that resolves to /tmp/outside/a fails it.
		String base = dest.getCanonicalPath() + File.separator;
		ZipFile zip = new ZipFile(zipFile);
		try {
			for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
				ZipEntry entry = en.nextElement();
				File target = new File(dest, entry.getName());
				// Canonical paths resolve "..", so an entry named ../x.txt resolves beside the
				// destination and extraction stops with an IOException; files already written
				// stay.
				if (!target.getCanonicalPath().startsWith(base)) {
					throw new IOException("zip entry outside the destination: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// An archive need not hold folder entries before its files, so each file's parent
				// is created here.
				target.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
					in.close();
				}
				// Folder entries are not listed; the result holds only the files written.
				written.add(target.getPath());
			}
		} finally {
			zip.close();
		}
		return written;
	}
}
