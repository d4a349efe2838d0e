/*
 * Shows a text toast at the top left that stays visible for a chosen number of seconds. A
 * CountDownTimer re-shows it every second until the timer finishes and cancels it. The showing
 * flag links show and the timer: it prevents a second timer while one runs, and below Android O it
 * lets new messages append to the text already displayed.
 */
package com.lge.lib.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ToastEx {
	private Toast	toast;
	private int		durationSeconds;
	private boolean	showing;

	@SuppressLint("ShowToast")
	public ToastEx(Context context, int durationSeconds) {
		toast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP | Gravity.START, 0, 0);

		// Zero or negative durations become one second.
		this.durationSeconds	= (durationSeconds <= 0) ? 1 : durationSeconds;
		showing					= false;
	}

	public void show(String format, Object... args) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			toast.setText(StringUtil.format(format, args));
		} else {
			final String prevMessage = showing ? ((TextView)((LinearLayout)toast.getView()).getChildAt(0)).getText().toString() + "\n" : "";
			toast.setText(prevMessage + StringUtil.format(format, args));
		}

		if (!showing) {
			new CountDownTimer(durationSeconds * 1000, 1000L) {
				@Override
				public void onTick(long millisUntilFinished) {
					showing = true;
					toast.show();
				}

				@Override
				public void onFinish() {
					showing = false;
					toast.cancel();
				}
			}.start();
		}

		showing = true;
		toast.show();
	}
}
