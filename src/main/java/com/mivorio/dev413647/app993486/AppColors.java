package com.mivorio.dev413647.app993486;

import android.content.Context;

/**
 * The app's own colour and name.
 */
public final class AppColors {
	private AppColors() {
	}

	/** The app's colour: its theme's primary colour. */
	public static int getDefaultColor(Context context) {
		return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
	}

	/** The app's name, for "listening to" when no track is at hand; the app has one name in any colour. */
	public static String getAppName(Context context, int color) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
