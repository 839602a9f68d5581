/*
 * Builds a static registry of module metadata by scanning the module root directory and reading
 * each module's version.xml into a MoudleInfo. initMoudles picks the subdirectories and calls
 * initMoudle on each one. initMoudle parses the XML, trying GBK first and then UTF-8, copies seven
 * required elements through getElementValue, and hands the result to addMoudle, which keys it by
 * getUniqueId. The map is shared static state used without synchronization, and getMoudle reads
 * from it.
 */
package com.welrarix.gframe.executor.moudle;

import com.welrarix.gframe.common.constant.SysEnvVar;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class MoudleManager {

	private static Log log = LogFactory.getFactory().getInstance(
			MoudleManager.class);
	// 包元数据MAP
	private static Map<String, MoudleInfo> moudleMap = new HashMap<String, MoudleInfo>();

	/**
	 * 添加包元数据
	 * 
	 * @param moudleInfo
	 */
	public static void addMoudle(MoudleInfo moudleInfo) {
		String uniqueId = moudleInfo.getUniqueId();
		// A module whose catalog, name and version match an earlier one replaces the earlier
		// entry.
		MoudleManager.moudleMap.put(uniqueId, moudleInfo);
		log.info("add one module\n" + moudleInfo.toString());
	}

	/**
	 * 获得包元数据
	 * 
	 * @param moudleUniqueId
	 * @return
	 */
	public static MoudleInfo getMoudle(String moudleUniqueId) {
		// Returns null for an id that was never added.
		return moudleMap.get(moudleUniqueId);
	}

	/**
	 * 初始化所有包元数据
	 */
	public static void initMoudles() {

		String path = SysEnvVar.GFRAME_DIR_MOUDLE;
		File pathFile = new File(path);
		// When the module root is absent, an error is logged and the map stays unchanged.
		if (!pathFile.exists()) {
			log.error("initMoudle,but dir[" + path + "] is not exists");
			return;
		}
		// Keeps every subdirectory except one named "gframe-server"; plain files are skipped.
		File[] moudleDirFiles = pathFile.listFiles(new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory()
						&& StringUtils.equals(file.getName(), "gframe-server") == false)
					return true;
				return false;
			}

		});

		for (File moudleDir : moudleDirFiles) {
			try {
				// A failure in one module is logged and does not stop the modules that follow.
				initMoudle(moudleDir);
			} catch (Exception e) {
				log.error("init moudle [" + moudleDir + "]fail", e);
			}
		}

	}

	/**
	 * 初始化包元数据
	 * 
	 * @param moudleDir
	 * @throws Exception
	 */
	public static void initMoudle(String moudleDir) throws Exception {

		initMoudle(new File(moudleDir));

	}

	/**
	 * 初始化包元数据
	 * 
	 * @param moudleDirFile
	 * @throws Exception
	 */
	public static void initMoudle(File moudleDirFile) throws Exception {

		File moudleFile = moudleDirFile;
		// Descends into a child folder that has the same name as the module folder, e.g. /x/gcache
		// becomes /x/gcache/gcache. version.xml must sit there, and this nested folder becomes the
		// module's absolute path. If it is missing, listFiles returns null, the loop throws, and
		// initMoudles logs the module as failed.
		moudleFile = new File(moudleFile.getAbsolutePath(),
				moudleFile.getName());
		MoudleInfo moudleInfo = new MoudleInfo();
		for (File f : moudleFile.listFiles()) {
			if (f.getName().equals(MoudleInfo.versionFile)) {

				Document doc = null;
				Reader reader = null;
				SAXReader saxReader = null;
				// Stays true only if the GBK parse succeeds; a false value triggers the UTF-8
				// retry.
				boolean readFlag = true;
				try {
					saxReader = newSaxReader();
					FileInputStream in = new FileInputStream(new File(
							f.getAbsolutePath()));
					reader = new InputStreamReader(in, "GBK");
					doc = saxReader.read(reader);
				} catch (DocumentException e) {
					readFlag = false;
					log.error("加载流程配置文件[" + f.getName()
							+ "]编码方式[GBK]出错，准备使用UTF-8方式重新读取");
				} finally {
					if (reader != null) {
						reader.close();
						reader = null;
					}
				}
				// Only a DocumentException from the GBK attempt leads here; other exceptions
				// propagate to the caller.
				if (readFlag == false) {
					try {
						saxReader = newSaxReader();
						FileInputStream in = new FileInputStream(new File(
								f.getAbsolutePath()));
						reader = new InputStreamReader(in, "UTF-8");
						doc = saxReader.read(reader);
					} catch (DocumentException e) {
						readFlag = false;
						log.error("加载流程配置文件[" + f.getName() + "]编码方式[UTF-8]出错", e);
					} finally {
						if (reader != null) {
							reader.close();
							reader = null;
						}
					}
				}
				// If both parse attempts fail, doc is still null, so this line throws and the
				// module is not registered.
				Element moudle = doc.getRootElement();
				// getElementValue throws when any element is absent, so a module is added only
				// after all seven elements have been read; a partly filled MoudleInfo is
				// discarded.
				moudleInfo.setCatalog(getElementValue(moudle,
						MoudleInfo.moudleCatalog));
				moudleInfo
						.setLibPath(getElementValue(moudle, MoudleInfo.libPath_));
				moudleInfo.setLog4jPath(getElementValue(moudle,
						MoudleInfo.log4jPath_));
				moudleInfo.setLogbackPath(getElementValue(moudle,
						MoudleInfo.logbackPath_));
				moudleInfo.setMainClass(getElementValue(moudle,
						MoudleInfo.mainClass_));
				moudleInfo.setName(getElementValue(moudle, MoudleInfo.moudleName));
				moudleInfo.setVersion(getElementValue(moudle,
						MoudleInfo.moudleVersion));
				moudleInfo.setMoudleVersionFileAbsolutePath(f
						.getAbsolutePath());
				moudleInfo.setMoudleAbsolutePath(moudleFile.getAbsolutePath());
				MoudleManager.addMoudle(moudleInfo);
			}
		}

	}

	/**
	 * 创建不解析外部实体的SAXReader
	 */
	private static SAXReader newSaxReader() throws SAXException {
		// Turns off external general and parameter entities and the loading of external DTDs, so
		// parsing does not fetch other files or URLs named in the XML.
		SAXReader saxReader = new SAXReader();
		saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return saxReader;
	}

	private static String getElementValue(Element parentEle, String eleName)
			throws Exception {
		// element returns the first direct child with this name; the returned text has its leading
		// and trailing whitespace removed.
		Element sonElement = parentEle.element(eleName);
		if (sonElement == null) {
			throw new Exception(MoudleInfo.versionFile + " must contants ["
					+ eleName + "] element");
		}
		return sonElement.getTextTrim();
	}

	/**
	 * Standalone check that parses one fixed version.xml, using GBK only with no UTF-8 retry, and
	 * prints the resulting MoudleInfo without registering it. If the parse fails, doc stays null
	 * and getRootElement throws.
	 */
	public static void main(String[] args) throws Exception {
		Document doc = null;
		Reader reader = null;
		SAXReader saxReader = null;
		File f = new File(
				"C:\\Users\\someuser\\Desktop\\subProcess\\gcache3.0\\version.xml");
		try {
			saxReader = newSaxReader();
			FileInputStream in = new FileInputStream(new File(
					f.getAbsolutePath()));
			reader = new InputStreamReader(in, "GBK");
			doc = saxReader.read(reader);
		} catch (DocumentException e) {
			log.error("加载流程配置文件[" + f.getName() + "]编码方式[GBK]出错，准备使用UTF-8方式重新读取");
		} finally {
			if (reader != null) {
				reader.close();
				reader = null;
			}
		}

		Element moudle = doc.getRootElement();
		System.out.println(moudle.getName());
		MoudleInfo moudleInfo = new MoudleInfo();
		moudleInfo.setCatalog(getElementValue(moudle, MoudleInfo.moudleCatalog));
		moudleInfo.setLibPath(getElementValue(moudle, "libPath"));
		moudleInfo.setLog4jPath(getElementValue(moudle, "log4jPath"));
		moudleInfo.setLogbackPath(getElementValue(moudle, "logbackPath"));
		moudleInfo.setMainClass(getElementValue(moudle, "mainClass"));
		moudleInfo.setName(getElementValue(moudle, MoudleInfo.moudleName));
		moudleInfo
				.setVersion(getElementValue(moudle, MoudleInfo.moudleVersion));
		moudleInfo.setMoudleVersionFileAbsolutePath(f.getAbsolutePath());
		System.out.println(moudleInfo);

	}

}
