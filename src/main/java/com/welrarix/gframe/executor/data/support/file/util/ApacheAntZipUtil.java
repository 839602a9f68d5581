package com.welrarix.gframe.executor.data.support.file.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * Unzips with Apache Ant's Expand task and returns the files written.
 */
public class ApacheAntZipUtil {
	public List<String> unZip(String path, String destDir) throws IOException {
		Expand expand = new Expand();
		expand.setProject(new Project());
		expand.setSrc(new File(path));
		expand.setDest(new File(destDir));
		expand.execute();
		List<String> written = new ArrayList<String>();
		ZipFile zip = new ZipFile(path);
		try {
			for (Enumeration<ZipEntry> en = zip.getEntries(); en.hasMoreElements();) {
				ZipEntry entry = en.nextElement();
				if (!entry.isDirectory()) {
					written.add(new File(destDir, entry.getName()).getPath());
				}
			}
		} finally {
			zip.close();
		}
		return written;
	}
}
