package com.welrarix.gframe.executor.data.support.file.impl;

import static org.junit.Assert.assertEquals;

import com.welrarix.gframe.executor.data.support.file.vo.FileInfo;
import com.welrarix.gframe.executor.data.support.file.vo.FileTimeVO;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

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
}
