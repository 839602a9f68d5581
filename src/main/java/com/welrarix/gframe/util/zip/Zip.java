/*
 * Packs a file or a whole folder tree into a zip named <path>.zip, written next to the source.
 * Folders are walked recursively. Each entry is named by its path from the source's own name, so a
 * folder logs gives the entries logs/ and logs/a.txt.
 */
package com.welrarix.gframe.util.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 将文件或目录压缩为同目录下的 名称.zip
 */
public class Zip {
	private final File source;

	public Zip(String path) {
		this.source = new File(path);
	}

	public void compress() throws IOException {
		// For a folder source the archive lands beside the folder, not inside it, so the walk
		// never meets the archive it is writing.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(source.getPath() + ".zip"));
		try {
			add(out, source, source.getName());
		} finally {
			out.close();
		}
	}

	private void add(ZipOutputStream out, File file, String name) throws IOException {
		if (file.isDirectory()) {
			out.putNextEntry(new ZipEntry(name + "/"));
			out.closeEntry();
			File[] children = file.listFiles();
			// listFiles gives null when a folder cannot be read; that folder is then stored as an
			// empty folder entry.
			for (File child : children == null ? new File[0] : children) {
				add(out, child, name + "/" + child.getName());
			}
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		InputStream in = new FileInputStream(file);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
		out.closeEntry();
	}
}
