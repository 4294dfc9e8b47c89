/*
 * Builds the main screen from one RecyclerView and reloads the app list through LoadAppsTask on
 * every resume. When the task completes, onComplete replaces the adapter and chooses a list or
 * grid layout from the view-type preference. Menu actions read the adapter field set there and act
 * on its selected apps: uninstall, backup, share, select all, sort and settings. A sort item
 * stores its compare type and reloads the list. Tapping a row opens a dialog that uninstalls or
 * backs up that one app.
 */
package com.pelvaro.appuninstaller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.List;

/**
 * Lists the apps and acts on the selected ones, or on one app from its row.
 */
public class MainActivity extends Activity implements OnItemClickListener, TaskCallback {
	/**
	 * Ids 1 to 6 sit below MENU_SORT_TYPE, so the sort items, 11 to 18, never collide with them.
	 */
	static final int MENU_UNINSTALL = 1;
	static final int MENU_BACKUP = 2;
	static final int MENU_SHARE = 3;
	static final int MENU_SELECT_ALL = 4;
	static final int MENU_SORT = 5;
	static final int MENU_SETTINGS = 6;
	// A sort item's id is MENU_SORT_TYPE plus the compare type, 1 to 8, that AppUtil.getApps reads.
	static final int MENU_SORT_TYPE = 10;

	/**
	 * The titles are in compare-type order: type t uses index t - 1, so type 3 is "Size, largest
	 * first".
	 */
	private static final String[] SORT_TITLES = { "Name A-Z", "Name Z-A", "Size, largest first",
			"Size, smallest first", "Installed, newest first", "Installed, oldest first",
			"Updated, newest first", "Updated, oldest first" };

	private RecyclerView recyclerView;

	private AppListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setStatusBarColor(ColorUtils.getDarkPrimaryColor(this));
		getActionBar().setBackgroundDrawable(new ColorDrawable(ColorUtils.getSubtlePrimaryColor(this)));

		// No layout manager is set here; onComplete sets one on each load.
		recyclerView = new RecyclerView(this);
		setContentView(recyclerView);
	}

	// Also reloads after the settings screen or a system uninstall screen closes, so an uninstall
	// needs no reload of its own.
	@Override
	protected void onResume() {
		super.onResume();
		loadApps();
	}

	private void loadApps() {
		// An AsyncTask runs only once, so each reload needs a new task.
		new LoadAppsTask(this, this).execute(new Void[0]);
	}

	@Override
	public void onCancelled() {}

	@Override
	public void onError(String error) {}

	@Override
	public void onProgress(String message) {}

	// LoadAppsTask completes with the apps to show.
	@SuppressWarnings("unchecked")
	@Override
	public void onComplete(Object result) {
		// View type 1 gives a one-column list; any other value gives a three-column grid.
		int viewType = PrefUtils.getViewType(this);
		// A new adapter replaces the old one on each load, so menu actions act on the latest list.
		adapter = new AppListAdapter(this, (List<ApplicationInfo>) result);
		adapter.setViewType(viewType);
		adapter.setOnItemClickListener(this);
		if (viewType == 1) {
			recyclerView.setLayoutManager(new LinearLayoutManager(this));
		}
		else {
			recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
		}
		recyclerView.setAdapter(adapter);
	}

	// Without the storage permission this asks for it; the user taps Backup again once it is granted.
	private void backup(BackupTask task) {
		// Only runs the task when the permission is already held; otherwise the call asks for it
		// and nothing is copied.
		if (AppUtil.requestStoragePermission(this)) {
			task.execute(new Void[0]);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_UNINSTALL, Menu.NONE, "Uninstall");
		menu.add(Menu.NONE, MENU_BACKUP, Menu.NONE, "Backup");
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, "Share");
		// Checkable, so the item keeps a checked state that the Select all case toggles.
		menu.add(Menu.NONE, MENU_SELECT_ALL, Menu.NONE, "Select all").setCheckable(true);
		SubMenu sortMenu = menu.addSubMenu(Menu.NONE, MENU_SORT, Menu.NONE, "Sort");
		// Starting at 1 makes each id match its compare type: type 3 gets id 13 and the title at
		// index 2.
		for (int type = 1; type <= SORT_TITLES.length; type++) {
			sortMenu.add(Menu.NONE, MENU_SORT_TYPE + type, Menu.NONE, SORT_TITLES[type - 1]);
		}
		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Settings");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case MENU_UNINSTALL:
			// A null callback sends no result back; the reload after the system screen comes from
			// onResume.
			new UninstallTask(this, adapter.getSelectedApps(), null).execute(new Void[0]);
			return true;
		case MENU_BACKUP:
			backup(new BackupTask(this, adapter.getSelectedApps(), null));
			return true;
		case MENU_SHARE:
			AppUtil.getInstance(this).shareApps(adapter.getSelectedApps());
			return true;
		case MENU_SELECT_ALL:
			// The item is toggled before it is read, so the adapter gets the new state: the first
			// tap checks every row, the second clears them.
			item.setChecked(!item.isChecked());
			adapter.selectAll(item.isChecked());
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}
		// Covers ids 11 to 18; id 13 stores compare type 13 - 10 = 3.
		if (id > MENU_SORT_TYPE && id <= MENU_SORT_TYPE + SORT_TITLES.length) {
			AppUtil.getInstance(this).saveCompareType(id - MENU_SORT_TYPE);
			loadApps();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(Object item, Point pt) {
		// The adapter passes the tapped row's ApplicationInfo.
		final ApplicationInfo app = (ApplicationInfo) item;
		new AlertDialog.Builder(this)
				.setTitle(app.loadLabel(getPackageManager()))
				.setItems(new String[] { "Uninstall", "Backup" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes the items array: 0 is Uninstall and 1 is Backup.
						if (which == 0) {
							// MainActivity.this is needed because this here is the dialog
							// listener.
							new UninstallTask(MainActivity.this, app, null).execute(new Void[0]);
						}
						else {
							backup(new BackupTask(MainActivity.this, app, null));
						}
					}
				})
				.show();
	}
}
