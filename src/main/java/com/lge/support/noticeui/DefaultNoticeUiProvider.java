/*
 * A fallback provider. The icon and label come from the application's own info, loadIcon falls
 * back to the platform default icon, and loadLabel falls back to the package name.
 */
package com.lge.support.noticeui;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Uses the application's own icon and label. It has no subtitle and ignores the permissions.
 */
public class DefaultNoticeUiProvider implements ExtendedNoticeUiProvider,
		NoticeUiProvider {

	@Override
	public Drawable getIcon(Context context) {
		return context.getApplicationInfo().loadIcon(context.getPackageManager());
	}

	@Override
	public CharSequence getSubtitle(Context context, String permission) {
		return null;
	}

	@Override
	public CharSequence getLabel(Context context, String[] permissions) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager());
	}

	@Override
	public Class<? extends NoticeUIActivity> getActivityClass() {
		// The base activity is returned, so no subclass is launched.
		return NoticeUIActivity.class;
	}

	@Override
	public boolean shouldShow(String permission) {
		// Returning false for every permission means this provider never asks for the notice UI.
		return false;
	}

}
