/*
 * Small helpers around Android and Java threads. They cover scheduler threads driven by a handler,
 * which are created and later quit through their Looper, plus fire-and-forget threads, sleeping,
 * and a wait and interrupt pair keyed on a Thread object. Failures are logged through Logger
 * rather than thrown, and they give false where a result is returned.
 */
package com.lge.lib.util;

import android.os.Handler;
import android.os.HandlerThread;

import com.lge.lib.logging.Logger;

public class ThreadUtil {
	/**
	 * Every call starts a new HandlerThread. Pass the returned handler to destroyScheduler to stop
	 * it. A null name becomes "unknwon".
	 */
	public static Handler createScheduler(String name) {
		final HandlerThread thread = new HandlerThread(name != null ? name : "unknwon");
		thread.start();

		return new Handler(thread.getLooper());
	}

	public static void destroyScheduler(Handler scheduler) {
		if (scheduler != null) {
			scheduler.getLooper().quit();
		}
	}

	public static boolean notify(Thread thread) {
		boolean result = false;

		try {
			if (thread == null) {
				throw new Exception("Invalid argument");
			}

			// The target is interrupted, not notified, so it leaves any wait or sleep through
			// InterruptedException; in sleep and wait below, that path logs "Wake up".
			synchronized(thread) {
				thread.interrupt();
			}

			result = true;
		} catch (Exception e) {
			Logger.logException(e);
		}

		return result;
	}

	public static void run(Runnable runnable) {
		if (runnable != null) {
			new Thread(runnable).start();
		}
	}

	public static void sleep(long millisecond) {
		try {
			Thread.sleep(millisecond);
			// Reaching this line means the full delay passed without an interrupt.
			Logger.warn("Timed out (%d)", millisecond);
		} catch (InterruptedException e) {
			Logger.debug("Wake up");
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	public static boolean wait(Thread thread, long timeout) {
		boolean result = false;

		try {
			if ((thread == null) || (timeout < 0)) {
				throw new Exception("Invalid arguments");
			}

			synchronized(thread) {
				thread.wait(timeout);
			}

			result = true;
		} catch (InterruptedException e) {
			Logger.debug("Wake up");
		} catch (Exception e) {
			Logger.logException(e);
		}

		return result;
	}
}
