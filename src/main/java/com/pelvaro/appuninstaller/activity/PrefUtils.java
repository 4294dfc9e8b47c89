/*
 * Reads the backup folder and the list layout choice from default shared preferences, with
 * defaults for missing values.
 */
package com.pelvaro.appuninstaller.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class PrefUtils {
	public static String getBackupPath(Context context) {
		String path = "";
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			path = prefs.getString("backup_path", "");
			// An empty or missing setting falls back to app_backup under the external storage
			// root; any exception yields an empty path.
			if (path == null || path.length() < 1) {
				File dir = new File(Environment.getExternalStorageDirectory(), "app_backup");
				path = dir.getAbsolutePath();	
			}
		}
		catch (Exception e) {
			path = "";
		}
		
		return path;
	}
	public static int getViewType(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int viewType = 2;
		try {
			// viewtype is stored as a string; an unparsable value keeps the default 2, which
			// AppListAdapter treats as the grid layout.
			viewType = Integer.parseInt(prefs.getString("viewtype", "2"));
		}
		catch (Exception e) {
			
		}
		return viewType;
	}
}
