package com.welrarix.gframe.util.pool;

/**
 * Starts each controllable task on a thread of its own and hands the thread back.
 */
public class ThreadPool {
	private static final ThreadPool instance = new ThreadPool();

	private ThreadPool() {
	}

	public static ThreadPool getInstance() {
		return instance;
	}

	public Thread execute(Runnable task) {
		Thread t = new Thread(task);
		t.start();
		return t;
	}

	public Thread execute(Runnable task, int priority) {
		Thread t = new Thread(task);
		t.setPriority(priority);
		t.start();
		return t;
	}
}
