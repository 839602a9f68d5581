/*
 * URLClassLoader that starts with no jars and grows as addJar turns each path into a file URL; a
 * relative path is resolved against the working folder.
 */
package com.welrarix.gframe.util.jarloader.support;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * 加载组件及支持包jar的类加载器，jar可逐个加入
 */
public class GFrameClassLoader extends URLClassLoader {
	public GFrameClassLoader() {
		super(new URL[0]);
	}

	public GFrameClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}

	public void addJar(String jarPath) throws MalformedURLException {
		addURL(new File(jarPath).toURI().toURL());
	}
}
