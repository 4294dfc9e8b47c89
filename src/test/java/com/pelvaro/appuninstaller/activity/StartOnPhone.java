package com.pelvaro.appuninstaller.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvaro.appuninstaller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app on Robolectric, which stands in for the phone: installs a few sample apps,
 * opens the main screen and prints the rows it shows and its options menu.
 * Run it with: mvn -q test -Dtest=StartOnPhone
 */
@RunWith(RobolectricTestRunner.class)
public class StartOnPhone {

	@Test
	public void start() throws Exception {
		Application phone = RuntimeEnvironment.getApplication();
		SampleApps.install(phone, "Notes", "com.example.notes", "1.4", 1048576, 1000, 5000, false, true);
		SampleApps.install(phone, "Weather", "com.example.weather", "3.0.2", 5242880, 2000, 2000, false, true);
		SampleApps.install(phone, "Chess", "com.example.chess", "2.1", 262144, 3000, 3000, false, true);
		SampleApps.install(phone, "Settings", "com.android.settings", "15", 2097152, 0, 0, true, true);

		// Each task's work runs as soon as it starts; its result reaches the screen on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("Apps shown:");
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("  " + text(row, R.id.app_name) + "  " + text(row, R.id.app_version) + "  " + text(row, R.id.app_size));
		}
		System.out.println("Options menu:");
		print(shadowOf(activity).getOptionsMenu(), "  ");
	}

	private static CharSequence text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText();
	}

	private static void print(Menu menu, String indent) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			System.out.println(indent + item.getTitle());
			if (item.hasSubMenu()) {
				print(item.getSubMenu(), indent + "  ");
			}
		}
	}
}
