/*
 * Checks that ColorUtils derives a darker status-bar color and a lighter action-bar color from the
 * peacock primary. Brightness is compared as the sum of the red, green and blue channels.
 */
package com.pelvaro.appuninstaller.activity;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.pelvaro.appuninstaller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {

	/**
	 * Alpha is ignored; the sum ranges from 0 to 765.
	 */
	private static int brightness(int color) {
		return Color.red(color) + Color.green(color) + Color.blue(color);
	}

	@Test
	public void darkColorIsDarkerAndSubtleColorLighterThanThePrimary() {
		Context context = RuntimeEnvironment.getApplication();
		int primary = brightness(context.getColor(R.color.peacock));
		assertTrue(brightness(ColorUtils.getDarkPrimaryColor(context)) < primary);
		assertTrue(brightness(ColorUtils.getSubtlePrimaryColor(context)) > primary);
	}
}
