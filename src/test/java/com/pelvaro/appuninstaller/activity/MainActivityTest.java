/*
 * Drives MainActivity on Robolectric with two user apps, one system app and the test app itself,
 * which is listed as "App Uninstaller". The tests cover list contents, view type, sort
 * persistence, select all, uninstall, backup, share and settings. setUp makes each AsyncTask's
 * work run inline, so idling the main looper is enough to finish a load or an action. The helpers
 * find rows by their name text, tap menu items by id and answer the row dialog, and the assertions
 * read what each action starts or writes.
 */
package com.pelvaro.appuninstaller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaro.appuninstaller.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ApplicationInfo notes;
	private ApplicationInfo chess;

	@Before
	public void setUp() throws Exception {
		SampleApps.resetAppUtil();
		// Runs each task's background work on the thread that starts it, so no worker thread has
		// to be waited on.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Application phone = RuntimeEnvironment.getApplication();
		// Sizes of 1 MiB and 2 MiB make the rows show "1.00 mb" and "2.00 mb".
		notes = SampleApps.install(phone, "Notes", "com.example.notes", "1.4", 1048576, 1, 1, false, true);
		chess = SampleApps.install(phone, "Chess", "com.example.chess", "2.1", 2097152, 1, 1, false, true);
		// A system app, listed only once pref_system_app is on.
		SampleApps.install(phone, "Clock", "com.android.clock", "15", 10, 1, 1, true, true);
	}

	private static RecyclerView list(MainActivity activity) {
		// The RecyclerView is the only child of the content view because MainActivity passes it to
		// setContentView.
		return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Reads only the rows laid out as children, which is every row for this few apps.
	 */
	private static List<String> names(MainActivity activity) {
		List<String> names = new ArrayList<>();
		RecyclerView list = list(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(text(list.getChildAt(i), R.id.app_name));
		}
		return names;
	}

	private static View row(MainActivity activity, String name) {
		RecyclerView list = list(activity);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (text(list.getChildAt(i), R.id.app_name).equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static void tap(MainActivity activity, int menuItemId) {
		// Calls onOptionsItemSelected with the real menu item, so checkable state is kept; the
		// idle lets the resulting tasks and reloads finish.
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(menuItemId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void select(MainActivity activity, String... names) {
		for (String name : names) {
			// Clicking a row's checkbox selects the app; clicking the row itself opens the dialog.
			row(activity, name).findViewById(R.id.app_select).performClick();
		}
	}

	/**
	 * choice follows MainActivity's dialog items: 0 uninstalls and 1 backs up.
	 */
	private static void chooseInRowDialog(MainActivity activity, String name, int choice) {
		row(activity, name).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(name, shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(choice);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences.Editor preferences() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	@Test
	public void listShowsUserAppsAndSystemAppsOnceTheSettingIsOn() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Chess's 2097152 bytes are 2 MiB, shown as "2.00 mb".
		assertEquals(List.of("App Uninstaller", "Chess", "Notes"), names(activity));
		View row = row(activity, "Chess");
		assertEquals("v-2.1", text(row, R.id.app_version));
		assertEquals("2.00 mb", text(row, R.id.app_size));

		preferences().putBoolean("pref_system_app", true).commit();
		// Pausing and resuming runs onResume, which reloads the list with the new setting.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("App Uninstaller", "Chess", "Clock", "Notes"), names(activity));
	}

	@Test
	public void viewTypeSettingChoosesGridOrList() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		assertTrue(list(activity).getLayoutManager() instanceof GridLayoutManager);
		// Grid rows stack their views vertically and list rows lay them out horizontally.
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) row(activity, "Chess")).getOrientation());

		preferences().putString("viewtype", "1").commit();
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(list(activity).getLayoutManager() instanceof GridLayoutManager);
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) row(activity, "Chess")).getOrientation());
	}

	@Test
	public void sortChosenFromTheMenuOrdersTheListAndOutlivesARestart() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Id 13 is compare type 3, size largest first: Chess at 2 MiB, then Notes at 1 MiB, then
		// the test app.
		tap(activity, MainActivity.MENU_SORT_TYPE + 3);
		assertEquals(List.of("Chess", "Notes", "App Uninstaller"), names(activity));

		// A new AppUtil and activity keep the order, so the type is stored outside the instance.
		SampleApps.resetAppUtil();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(List.of("Chess", "Notes", "App Uninstaller"), names(activity));
	}

	@Test
	public void selectAllChecksAndUnchecksEveryRow() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first tap checks every row and the second clears them.
		tap(activity, MainActivity.MENU_SELECT_ALL);
		assertTrue(((CheckBox) row(activity, "Notes").findViewById(R.id.app_select)).isChecked());
		assertTrue(((CheckBox) row(activity, "Chess").findViewById(R.id.app_select)).isChecked());

		tap(activity, MainActivity.MENU_SELECT_ALL);
		assertFalse(((CheckBox) row(activity, "Notes").findViewById(R.id.app_select)).isChecked());
	}

	@Test
	public void uninstallStartsTheSystemScreenForTheSelectedAppsAndForOneRow() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		select(activity, "Chess", "Notes");
		tap(activity, MainActivity.MENU_UNINSTALL);
		// Only the menu uninstall is expected, so the later row check sees a single package.
		assertEquals(List.of("package:com.example.notes", "package:com.example.chess"), uninstallsStarted(activity));

		chooseInRowDialog(activity, "Notes", 0);
		assertEquals(List.of("package:com.example.notes"), uninstallsStarted(activity));
	}

	private static List<String> uninstallsStarted(MainActivity activity) {
		List<String> packages = new ArrayList<>();
		Intent intent;
		// getNextStartedActivity removes each intent it returns, so the loop also empties the
		// queue for the next call.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, intent.getAction());
			packages.add(intent.getDataString());
		}
		return packages;
	}

	@Test
	public void backupCopiesTheSelectedAppsAndOneRowOnceStorageIsGranted() {
		File backupDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backups");
		preferences().putString("backup_path", backupDir.getPath()).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		select(activity, "Chess");

		// Without the permission Backup asks for it and copies nothing.
		tap(activity, MainActivity.MENU_BACKUP);
		// The first tap only requests the permission, so no backup directory exists yet.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(backupDir.exists());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		tap(activity, MainActivity.MENU_BACKUP);
		assertEquals(2097152, new File(backupDir, "Chess_v-2.1.apk").length());
		// Notes was not selected, so the menu backup skips it; the row dialog copies it next.
		assertFalse(new File(backupDir, "Notes_v-1.4.apk").exists());

		chooseInRowDialog(activity, "Notes", 1);
		assertEquals(1048576, new File(backupDir, "Notes_v-1.4.apk").length());
	}

	@Test
	public void shareSendsTheSelectedApksToAChooser() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		select(activity, "Chess", "Notes");
		tap(activity, MainActivity.MENU_SHARE);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared URIs come from each app's publicSourceDir, Chess before Notes.
		assertEquals(List.of(Uri.fromFile(new File(chess.publicSourceDir)), Uri.fromFile(new File(notes.publicSourceDir))),
				share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void settingsOpenWithTheirThreePreferences() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		tap(activity, MainActivity.MENU_SETTINGS);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertTrue(settings.findPreference("pref_system_app") instanceof CheckBoxPreference);
		ListPreference viewType = (ListPreference) settings.findPreference("viewtype");
		// "Grid" is the entry shown when no view type has been stored.
		assertEquals("Grid", viewType.getEntry());
		assertTrue(settings.findPreference("backup_path") instanceof EditTextPreference);
	}
}
