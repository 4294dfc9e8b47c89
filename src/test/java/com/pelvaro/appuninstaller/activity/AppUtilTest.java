package com.pelvaro.appuninstaller.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ApplicationInfo;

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
		SampleApps.resetAppUtil();
		context = RuntimeEnvironment.getApplication();
	}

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
		SampleApps.install(context, "Notes", "com.example.notes", "1.0", 10, 1, 1, false, true);
		SampleApps.install(context, "Clock", "com.example.clock", "1.0", 10, 1, 1, true, true);
		SampleApps.install(context, "Helper", "com.example.helper", "1.0", 10, 1, 1, false, false);

		AppUtil appUtil = AppUtil.getInstance(context);
		assertEquals(List.of("com.example.notes"), packages(appUtil.getApps(false)));
		assertEquals(List.of("com.example.clock", "com.example.notes"), packages(appUtil.getApps(true)));
	}
}
