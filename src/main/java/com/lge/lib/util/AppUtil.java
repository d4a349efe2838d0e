package com.lge.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.List;

public class AppUtil {

	/**
	 * Starts the activity with the given flags added and finishes the caller, so a
	 * FLAG_ACTIVITY_FORWARD_RESULT hands the caller's result over to the new activity.
	 */
	public static boolean openActivity(Activity activity, Intent intent, int flags) {
		intent.addFlags(flags);
		activity.startActivity(intent);
		activity.finish();
		return true;
	}


	public static boolean closeActivity(Activity activity, int resultCode, Intent data) {
		activity.setResult(resultCode, data);
		activity.finish();
		return true;
	}


	/**
	 * Posted to the main looper, so it may be called from a worker thread.
	 */
	public static void showToast(final Context context, final int resId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}


	public static void showToast(final Context context, final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}


	/**
	 * The broadcast receivers that answer the action.
	 */
	public static List<ResolveInfo> getReceivers(Context context, String action) {
		return context.getPackageManager().queryBroadcastReceivers(new Intent(action), 0);
	}
}
