package com.welrarix.gframe.util.Thread;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Registry of the running controllable threads and the class each one runs.
 */
public class ThreadMonitor {
	private static final ThreadMonitor instance = new ThreadMonitor();

	private final Map<Thread, Class<?>> threads = Collections.synchronizedMap(new WeakHashMap<Thread, Class<?>>());

	private ThreadMonitor() {
	}

	public static ThreadMonitor getInstance() {
		return instance;
	}

	public void regThread(Thread thread, Class<?> runClass) {
		threads.put(thread, runClass);
	}
}
