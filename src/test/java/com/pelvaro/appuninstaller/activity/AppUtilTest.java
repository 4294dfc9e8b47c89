/*
 * Tests AppUtil.getApps on Robolectric's package manager: which apps are listed, the order for
 * each of the eight stored compare types, and how package broadcasts update the list. Each test
 * starts from a new AppUtil instance, so no cached list carries over between tests. The packages
 * helper reduces results to package names and drops the test app's own package.
 */
package com.pelvaro.appuninstaller.activity;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {
	private Context context;

	@Before
	public void setUp() throws Exception {
		// The AppUtil instance outlives a test, so it is reset before each one.
		SampleApps.resetAppUtil();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * The package manager also reports the running test app, which would otherwise appear in every
	 * expected list.
	 */
	private List<String> packages(List<ApplicationInfo> apps) {
		List<String> names = new ArrayList<>();
		for (ApplicationInfo app : apps) {
			if (!app.packageName.equals(context.getPackageName())) {
				names.add(app.packageName);
			}
		}
		return names;
	}

	@Test
	public void getAppsListsLaunchableUserAppsAndSystemAppsOnRequest() throws Exception {
		// Arguments: label, package, version, APK bytes, install time, update time, system,
		// launcher. Helper has no launcher activity and is never listed; Clock is a system app and
		// appears only with getApps(true).
		SampleApps.install(context, "Notes", "com.example.notes", "1.0", 10, 1, 1, false, true);
		SampleApps.install(context, "Clock", "com.example.clock", "1.0", 10, 1, 1, true, true);
		SampleApps.install(context, "Helper", "com.example.helper", "1.0", 10, 1, 1, false, false);

		AppUtil appUtil = AppUtil.getInstance(context);
		assertEquals(List.of("com.example.notes"), packages(appUtil.getApps(false)));
		// The expected list is in name order: Clock before Notes.
		assertEquals(List.of("com.example.clock", "com.example.notes"), packages(appUtil.getApps(true)));
	}

	@Test
	public void getAppsSortsByEachStoredCompareType() throws Exception {
		// Times 999, 1000 and 5000 also catch a comparison of the times as strings.
		SampleApps.install(context, "Alpha", "com.example.alpha", "1.0", 1000, 5000, 999, false, true);
		SampleApps.install(context, "beta", "com.example.beta", "1.0", 5000, 999, 1000, false, true);
		SampleApps.install(context, "Gamma", "com.example.gamma", "1.0", 0, 1000, 5000, false, true);
		// Worked orders: type 1 keeps the lowercase beta between Alpha and Gamma, so names compare
		// without case. Type 3 orders by size, 5000, 1000, 0: beta, alpha, gamma. Type 5 orders by
		// install time, 5000, 1000, 999: alpha, gamma, beta. Type 7 orders by update time, 5000,
		// 1000, 999: gamma, beta, alpha. Each even type is the reverse of the one before it.
		String a = "com.example.alpha", b = "com.example.beta", g = "com.example.gamma";
		List<List<String>> expected = List.of(
				List.of(a, b, g), List.of(g, b, a),
				List.of(b, a, g), List.of(g, a, b),
				List.of(a, g, b), List.of(b, g, a),
				List.of(g, b, a), List.of(a, b, g));

		AppUtil appUtil = AppUtil.getInstance(context);
		for (int type = 1; type <= 8; type++) {
			// getApps reads the stored type, so saving it is enough to change the order.
			appUtil.saveCompareType(type);
			assertEquals("compare type " + type, expected.get(type - 1), packages(appUtil.getApps(false)));
		}
	}

	@Test
	public void packageBroadcastsKeepTheCachedListInStep() throws Exception {
		SampleApps.install(context, "Notes", "com.example.notes", "1.0", 10, 1, 1, false, true);
		SampleApps.install(context, "Maps", "com.example.maps", "1.0", 10, 1, 1, false, true);
		AppUtil appUtil = AppUtil.getInstance(context);
		assertEquals(List.of("com.example.maps", "com.example.notes"), packages(appUtil.getApps(false)));

		// The package goes from the package manager first; idling the main looper then delivers
		// the broadcast before the list is read again.
		shadowOf(context.getPackageManager()).removePackage("com.example.maps");
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.maps")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("com.example.notes"), packages(appUtil.getApps(false)));

		// Chess is expected first, in name order, not at the end of the list.
		SampleApps.install(context, "Chess", "com.example.chess", "1.0", 10, 1, 1, false, true);
		context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chess")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("com.example.chess", "com.example.notes"), packages(appUtil.getApps(false)));
	}
}
