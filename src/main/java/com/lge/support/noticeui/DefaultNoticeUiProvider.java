package com.lge.support.noticeui;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Uses the application's own icon and label. It has no subtitle and ignores the notice type.
 */
public class DefaultNoticeUiProvider implements ExtendedNoticeUiProvider,
		NoticeUiProvider {

	@Override
	public Drawable getIcon(Context context) {
		Drawable iconDrawable = context.getApplicationInfo().loadIcon(context.getPackageManager());

		return iconDrawable;
	}

	@Override
	public CharSequence getSubtitle(Context context, String type) {
		return null;
	}

	@Override
	public CharSequence getLabel(Context context, String type[]) {
		CharSequence labelCharSequence = context.getApplicationInfo().loadLabel(context.getPackageManager());

		return labelCharSequence;
	}

	@Override
	public Class<? extends NoticeUIActivity> getActivityClass() {
		return NoticeUIActivity.class;
	}

	@Override
	public boolean shouldShow(String listenedTypeStrings) {
		return false;
	}

}
