/*
 * Writes a zero-filled APK of the requested size to the cache directory. It then registers a
 * PackageInfo with that app's version, times and system flag in Robolectric's
 * ShadowPackageManager, and can give the app a MAIN/LAUNCHER activity. The returned
 * ApplicationInfo is what the tests compare file paths against. resetAppUtil clears AppUtil's
 * static instance field by reflection.
 */
package com.pelvaro.appuninstaller.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * The phone's part: installs apps into Robolectric's package manager, each with an APK file of
 * the given size and, when asked, a launcher activity.
 */
public class SampleApps {

	public static ApplicationInfo install(Context context, String label, String packageName, String versionName,
			int apkBytes, long installTime, long updateTime, boolean system, boolean launcher) throws IOException {
		// The file is named after the package, so installing the same package again overwrites it.
		File apk = new File(context.getCacheDir(), packageName + ".apk");
		FileOutputStream out = new FileOutputStream(apk);
		// The file length equals apkBytes, which tests read back as the shown size and the backup
		// length.
		out.write(new byte[apkBytes]);
		out.close();

		ApplicationInfo app = new ApplicationInfo();
		app.packageName = packageName;
		app.nonLocalizedLabel = label;
		// Only FLAG_SYSTEM or no flags are set.
		app.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		app.sourceDir = apk.getAbsolutePath();
		// Both paths name the same file; share and backup tests read publicSourceDir.
		app.publicSourceDir = apk.getAbsolutePath();

		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = versionName;
		info.firstInstallTime = installTime;
		info.lastUpdateTime = updateTime;
		info.applicationInfo = app;

		ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
		packageManager.installPackage(info);
		// Without this MAIN/LAUNCHER activity, getApps leaves the app out, as AppUtilTest's Helper
		// shows.
		if (launcher) {
			ComponentName main = new ComponentName(packageName, packageName + ".Main");
			packageManager.addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			packageManager.addIntentFilterForActivity(main, filter);
		}
		return app;
	}

	/** AppUtil keeps one instance per process; each test starts with a new one. */
	public static void resetAppUtil() throws Exception {
		Field instance = AppUtil.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The first null is the receiver, which a static field ignores; the second is the new
		// value.
		instance.set(null, null);
	}
}
