package com.mivorio.dev413647.app993486;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the theme: the style an attribute names, a context drawn in a style, and the colours the
 * toolbar style gives the controls (its accent for active ones, its normal control colour for
 * inactive ones).
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource an attribute of the context's theme names; 0 when it names none. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references down to the final resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context drawn in the given style on top of its own theme. */
	public static Context createThemedContext(Context context, int style) {
		return new ContextThemeWrapper(context, style);
	}

	/** The colour of active controls. */
	public static int getControlColor(Context context) {
		return resolveColor(context, android.R.attr.colorAccent);
	}

	/** The colour of inactive controls, or the fallback when the theme gives none. */
	public static int getInactiveColor(Context context, int fallback) {
		int color = resolveColor(context, android.R.attr.colorControlNormal);
		// 0 is read as "none", so a theme colour of fully transparent black (0x00000000) also
		// yields the fallback.
		return color != 0 ? color : fallback;
	}

	/** The colour an attribute of the context's theme holds; 0 when it holds none. */
	public static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A colour literal in the theme comes back as is; otherwise the attribute must name a
		// colour resource, read for this theme.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		// getColor(int, Theme) needs API 23.
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : 0;
	}
}
