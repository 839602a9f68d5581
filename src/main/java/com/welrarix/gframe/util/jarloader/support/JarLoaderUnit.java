/*
 * Loads classes from jar files: support jars go into one shared GFrameClassLoader, and each
 * element jar gets its own child loader whose chosen class is cached under a component name. The
 * constructor and loadSupportJar fill the shared loader. loadElementJar must run before
 * getClassByExecuClassName for the same component name, and the private loadClass walks a jar's
 * entries.
 */
package com.welrarix.gframe.util.jarloader.support;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarLoaderUnit {
	/**
	 * Keyed by component name; reusing a name replaces the entry, and the value is null when the
	 * jar lacked the requested class.
	 */
	private Map<String, Class<?>> cacheComponentClazz = new HashMap<String, Class<?>>(); // 缓存执行类的类型

	private GFrameClassLoader supportLoader;

	public JarLoaderUnit(List<String> supportJarPaths) throws IOException, ClassNotFoundException {
		ClassLoader parentLoader = Thread.currentThread().getContextClassLoader();
		supportLoader = new GFrameClassLoader(parentLoader);
		for (String jarPath : supportJarPaths) {
			supportLoader.addJar(jarPath);
			// Passing null picks out no class, so the call only loads every class in the jar.
			loadClass(supportLoader, jarPath, null);
		}
	}
	
	public void loadSupportJar(List<String> supportJarPaths) throws IOException, ClassNotFoundException {
		for (String jarPath : supportJarPaths) {
			supportLoader.addJar(jarPath);
			loadClass(supportLoader, jarPath, null);
		}
	}

	public void loadElementJar(String jarPath, String execuClassName,String componentName) throws IOException, ClassNotFoundException {
		// A fresh loader is created on each call, with supportLoader as its parent.
		GFrameClassLoader tmpClassLoader = new GFrameClassLoader(supportLoader);
		tmpClassLoader.addJar(jarPath);
		Class<?> componentClazz = loadClass(tmpClassLoader, jarPath,execuClassName);
		cacheComponentClazz.put(componentName, componentClazz);
	}

	public Class<?> getClassByExecuClassName(String execuClassName,String componentName) throws Exception {
		Class<?> componentClazz = cacheComponentClazz.get(componentName);
		// The lookup uses componentName only; execuClassName appears just in the error text, and a
		// cached null also ends up here.
		if (componentClazz == null)
			throw new Exception("class[" + execuClassName + "] is not loaded");
		return componentClazz;
	}

	private Class<?> loadClass(GFrameClassLoader localClassLoader,String jarPath,String execuClassName) throws IOException, ClassNotFoundException {
		Class<?> rtClazz = null;
		JarFile jarFile = new JarFile(jarPath);
		Enumeration<JarEntry> en = jarFile.entries();
		while (en.hasMoreElements()) {
			JarEntry je = en.nextElement();
			String name = je.getName();
			if (name.contains("/"))
				name = name.replace("/", ".");
			if (!name.endsWith(".class"))
				continue;
			// Entry com/a/B.class becomes com.a.B.class, then com.a.B; a directory entry such as
			// com/a/ becomes com.a. and was skipped above.
			name = name.substring(0, name.lastIndexOf("."));
			Class<?> tmpClazz = localClassLoader.loadClass(name);
			if(execuClassName != null){
				if(name.equals(execuClassName) )
					rtClazz = tmpClazz;
			}
		}
		return rtClazz;
	}
}
