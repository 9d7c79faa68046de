/*
 * Resolves attributes against a context's theme, and builds themed contexts whose colours tint
 * icons in their enabled and disabled states.
 */
package com.selvavel.doaa_lfaraj;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from themes.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource an attribute of the context's theme points to; 0 when the theme lacks it. */
	static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The colour of an attribute of the context's theme; 0 when the theme lacks it. */
	static int getAttrColor(Context context, int attr) {
		// Styled attributes resolve through the context's theme; the array is recycled only after
		// the value is read, because it must not be used afterwards.
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/** The context with a theme style (such as the toolbar theme) applied over its own theme. */
	static Context getThemeStyle(Context context, int themeRes) {
		// The wrapper applies the style on top of the base theme, so any attribute the style does
		// not set still comes from the context.
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The themed context's secondary text colour: the tint of active icons. */
	static int getSecondaryTextColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorSecondary);
	}

	/** The colour at the themed context's disabled alpha: the tint of inactive icons. */
	static int getDimmedColor(Context themed, int color) {
		TypedArray values = themed.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = values.getFloat(0, 0.5f);
		values.recycle();
		// Only alpha is scaled, e.g. an opaque 255 with 0.5 rounds 127.5 to 128, while an already
		// half-transparent 128 becomes 64; the RGB channels are kept.
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}
}
