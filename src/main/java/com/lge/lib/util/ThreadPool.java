/*
 * Runs tasks either on the main thread, through a Handler bound to the main Looper, or on a
 * scheduled executor whose worker threads the inner factory builds at minimum priority. Instances
 * come from create. After destroy the executor stops accepting work, and the worker methods then
 * silently drop tasks.
 */
package com.lge.lib.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ThreadPool {
	private ScheduledThreadPoolExecutor executor = null;

	private ThreadPool(String threadName, int corePoolSize) {
		executor = new ScheduledThreadPoolExecutor(corePoolSize, new ThreadTemplate(threadName, Thread.MIN_PRIORITY));
	}

	public static ThreadPool create(String threadName, int corePoolSize) {
		return new ThreadPool(threadName, corePoolSize);
	}

	public void destroy() {
		if (executor != null) {
			executor.shutdown();
		}
	}

	public void runOnMainThread(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	public void runOnMainThread(Runnable task, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
	}

	public void runOnWorkerThread(Runnable task) {
		// Checking for shutdown first avoids the RejectedExecutionException the executor would
		// throw for work submitted after destroy.
		if (!executor.isShutdown()) {
			executor.execute(task);
		}
	}

	public void runOnWorkerThread(Runnable task, long delayMillis) {
		if (!executor.isShutdown()) {
			executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
		}
	}

	public class ThreadTemplate implements ThreadFactory {
		private String name = null;
		private int priority = 0;
		private int count = 0;

		public ThreadTemplate(String name, int priority) {
			this.name = name;
			this.priority = priority;
			count = 0;
		}

		@Override
		public Thread newThread(Runnable task) {
			Thread worker = new Thread(task);

			// Each new thread gets the pool name plus a running index: the name "io" yields "io
			// #0", then "io #1".
			worker.setName(new StringBuilder().append(name).append(" #").append(count++).toString());
			worker.setPriority(priority);

			return worker;
		}
	}
}
