package com.lge.support.noticeui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * Providers are Serializable, so every field an implementation keeps must be serializable too.
 */
public interface NoticeUiProvider extends Serializable {
	/**
	 * Provides the icon drawable.
	 *
	 * @param context the context of the current application.
	 *
	 * @return the icon drawable.
	 */
	public Drawable getIcon(Context context);

	/**
	 * Provides the subtitle text, or null if not needed.
	 *
	 * @param context the context of the current application.
	 * @param permission the permission the subtitle is shown for.
	 *
	 * @return the subtitle text.
	 */
	public CharSequence getSubtitle(Context context, String permission);

	/**
	 * Provides the label text.
	 *
	 * @param context the context of the current application.
	 * @param permissions the permissions of the request.
	 *
	 * @return the label text.
	 */
	public CharSequence getLabel(Context context, String[] permissions);

	/**
	 * Provides the notice ui activity class.
	 *
	 * @return the activity class.
	 */
	public Class<? extends NoticeUIActivity> getActivityClass();

	/**
	 * Indicates whether the notice ui should be shown for the given permission.
	 */
	public boolean shouldShow(String permission);
}
