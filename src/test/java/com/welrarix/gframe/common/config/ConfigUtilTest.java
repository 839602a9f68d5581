/*
 * Checks three lookup rules of ConfigUtil on a temporary properties file: a system property wins
 * over the file's value, a blank value falls back to the default, and set writes to the file.
 */
package com.welrarix.gframe.common.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigUtilTest {
	@Test
	public void systemSettingWinsBlankFallsBackAndSetIsStored() throws Exception {
		File conf = File.createTempFile("gframe", ".properties");
		conf.deleteOnExit();
		Files.write(conf.toPath(), "serverport=6000\nblank=\ncfgtest.port=1\n".getBytes(StandardCharsets.UTF_8));
		ConfigUtil cfg = new ConfigUtil(conf.getPath());
		System.setProperty("cfgtest.port", "7000");
		try {
			assertEquals(7000, cfg.get("cfgtest.port", 0));
		} finally {
			// Cleared in finally, so the property cannot reach other tests.
			System.clearProperty("cfgtest.port");
		}
		assertEquals("def", cfg.get("blank", "def"));
		cfg.set("serverport", "6001");
		// A new instance reads the file again, so this shows that set stored the value.
		assertEquals("6001", new ConfigUtil(conf.getPath()).get("serverport", ""));
	}
}
