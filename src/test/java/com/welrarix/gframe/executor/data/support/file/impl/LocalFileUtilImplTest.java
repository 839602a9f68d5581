package com.welrarix.gframe.executor.data.support.file.impl;

import static org.junit.Assert.assertEquals;

import com.welrarix.gframe.executor.data.support.file.vo.FileInfo;
import com.welrarix.gframe.executor.data.support.file.vo.FileTimeVO;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.slf4j.LoggerFactory;

public class LocalFileUtilImplTest {
	@Test
	public void timePartKeepsOnlyFilesChangedInsideTheWindow() throws Exception {
		File dir = Files.createTempDirectory("files").toFile();
		File old = new File(dir, "old.txt");
		File inside = new File(dir, "inside.txt");
		old.createNewFile();
		inside.createNewFile();
		old.setLastModified(1000000000000L);
		inside.setLastModified(1500000000000L);
		FileTimeVO window = new FileTimeVO();
		window.setTimeType("timePart");
		window.setStartTime(new Date(1400000000000L));
		window.setEndTime(new Date(1600000000000L));
		LocalFileUtilImpl util = new LocalFileUtilImpl(LoggerFactory.getLogger(LocalFileUtilImplTest.class));
		List<FileInfo> files = util.listFileInfo(dir.getPath(), window, util.FILE_ONLY);
		assertEquals(1, files.size());
		assertEquals("inside.txt", files.get(0).getFileName());
	}

	@Test
	public void unzipKeepsWhatTheLastExtractorWrote() throws Exception {
		File dir = Files.createTempDirectory("zip").toFile();
		File zip = new File(dir, "a.zip");
		// a comment that holds an end-of-archive record: the two Apache readers take it for the real
		// one and fail, java.util.zip reads the archive
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.setComment("PK\u0005\u0006\u0000\u0000\u0000\u0000\u0001\u0000\u0001\u0000zzzzzzzzzzzz");
			out.putNextEntry(new ZipEntry("a.txt"));
			out.write("a".getBytes("utf-8"));
		}
		LocalFileUtilImpl util = new LocalFileUtilImpl(LoggerFactory.getLogger(LocalFileUtilImplTest.class));
		assertEquals(Collections.singletonList(new File(dir, "out/a.txt").getPath()), util.unzipFile(zip.getPath(), new File(dir, "out").getPath()));
	}
}
