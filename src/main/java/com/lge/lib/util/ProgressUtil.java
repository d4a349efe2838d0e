/*
 * Wraps a ProgressDialog owned by an activity and adds an optional timeout: show arms a one-shot
 * CountDownTimer, and when it fires the dialog is dismissed and the listener is told of the
 * timeout. Backing out of a cancelable dialog reports onProgressCanceled instead. create is the
 * only way to build an instance; show and dismiss may be called repeatedly, while destroy drops
 * the dialog so every later show, dismiss or isShowing yields false.
 */
package com.lge.lib.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;

public class ProgressUtil {


	// ---------------------------------------------------------------------------------------------
	// predefined

	public final static int STYLE_DIALOG = 0;
	public final static int STYLE_SPINNER = 1;


	// ---------------------------------------------------------------------------------------------
	// vars

	private Dialog dialog = null;
	private CountDownTimer timer = null;
	private Listener listener = null;


	// ---------------------------------------------------------------------------------------------
	// inner

	public static interface Listener {
		void onProgressCanceled(ProgressUtil progress);
		void onProgressTimedOut(ProgressUtil progress);
	}


	// ---------------------------------------------------------------------------------------------
	// constructor

	private ProgressUtil(Dialog dialog) {
		// Starts non-cancelable and create then applies the caller's choice; the cancel handler
		// reads the listener field at cancel time, so setListener can change it later.
		this.dialog = dialog;
		this.dialog.setCancelable(false);
		this.dialog.setCanceledOnTouchOutside(false);
		this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (ProgressUtil.this.listener != null)
					ProgressUtil.this.listener.onProgressCanceled(ProgressUtil.this);
			}
		});
	}


	// ---------------------------------------------------------------------------------------------
	// public

	public static ProgressUtil create(Activity activity, String msg, boolean cancelable, Listener listener) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setProgressStyle(STYLE_DIALOG);
		dialog.setOwnerActivity(activity);
		ProgressUtil progress = new ProgressUtil(dialog);
		progress.setMessage(msg);
		progress.setCancelable(cancelable);
		progress.setListener(listener);
		return progress;
	}


	public boolean dismiss() {
		stopTimer();
		return dismissProgress();
	}


	public boolean isShowing() {
		return dialog != null ? dialog.isShowing() : false;
	}


	public void destroy() {
		dismiss();
		dialog = null;
	}


	public void setCancelable(boolean cancelable) {
		if (dialog != null)
			dialog.setCancelable(cancelable);
	}


	public void setListener(Listener listener) {
		this.listener = listener;
	}


	public void setMessage(String msg) {
		if (dialog != null && dialog instanceof ProgressDialog)
			((ProgressDialog)dialog).setMessage(msg);
	}


	public boolean show(long timeout) {
		startTimer(timeout);
		return showProgress();
	}


	public boolean show(String msg, long timeout) {
		setMessage(msg);
		startTimer(timeout);
		return showProgress();
	}


	// ---------------------------------------------------------------------------------------------
	// private

	private boolean dismissProgress() {
		boolean rval = false;

		// Success means the dialog was hidden or was not showing; without an owner activity
		// nothing is touched and false is returned.
		if (dialog != null && dialog.getOwnerActivity() != null) {
			rval = true;

			if (dialog.isShowing())
				dialog.dismiss();
			if (dialog.isShowing())
				rval = false;
		}

		return rval;
	}


	private boolean showProgress() {
		boolean rval = false;

		// Showing a dialog over a destroyed or finishing activity can throw a window token error,
		// so those cases return false without trying.
		if (dialog != null && dialog.getOwnerActivity() != null && !dialog.getOwnerActivity().isDestroyed() && !dialog.getOwnerActivity().isFinishing()) {
			if (!dialog.isShowing())
				dialog.show();
			rval = dialog.isShowing();
		}

		return rval;
	}


	private void startTimer(long timeout) {
		// The interval equals the timeout, so the timer acts as a single delay: with timeout 5000,
		// onFinish runs once after about 5 s.
		CountDownTimer timer = new CountDownTimer(timeout, timeout) {
			@Override
			public void onFinish() {
				stopTimer();
				dismissProgress();
				if (listener != null)
					listener.onProgressTimedOut(ProgressUtil.this);
			}
			@Override
			public void onTick(long millisUntilFinished) {
			}
		};

		// Cancelling any earlier timer first makes a second show restart the countdown; a timeout
		// of 0 or less leaves no timer, so the dialog stays until dismissed.
		stopTimer();
		this.timer = timeout > 0 ? timer.start() : null;
	}


	private void stopTimer() {
		if (timer != null)
			timer.cancel();
		timer = null;
	}


}
