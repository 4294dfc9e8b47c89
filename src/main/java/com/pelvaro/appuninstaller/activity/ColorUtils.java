/*
 * Derives darker and lighter shades of the user's primary color, which is read from default
 * preferences and falls back to a resource color.
 */
package com.pelvaro.appuninstaller.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.pelvaro.appuninstaller.R;

public class ColorUtils {


	/**
	 * Scales each RGB channel by factor and keeps alpha; e.g. red 200 with factor 0.9 becomes 180.
	 */
	public static int darkenColor(int color, double factor) {
		int a = Color.alpha(color);
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);

		return Color.argb(a,
				Math.max((int) (r * factor), 0),
				Math.max((int) (g * factor), 0),
				Math.max((int) (b * factor), 0));
	}

	public static int getDarkPrimaryColor(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int defaultColor = context.getResources().getColor(R.color.peacock);
		int primaryColor = prefs.getInt("primary_color", defaultColor);
		// 0.9 gives a shade 10% darker.
		return ColorUtils.darkenColor(primaryColor, 0.9);
	}

	public static int lightenColor(int color, double factor) {


	    // Moves each channel toward 255 by factor, c*(1-f) + 255*f; e.g. a channel of 0 with
	    // factor 0.2 becomes 51.
	    int r = (int) ((Color.red(color) * (1 - factor) / 255 + factor) * 255);
	    int g = (int) ((Color.green(color) * (1 - factor) / 255 + factor) * 255);
	    int b = (int) ((Color.blue(color) * (1 - factor) / 255 + factor) * 255);
	    
	    return Color.argb(Color.alpha(color), r, g, b);
	}

	public static int getSubtlePrimaryColor(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int defaultColor = context.getResources().getColor(R.color.peacock);
		int primaryColor = prefs.getInt("primary_color", defaultColor);

		// Mixes 20% white into the primary color.
		return ColorUtils.lightenColor(primaryColor, 0.2);
	}
}
