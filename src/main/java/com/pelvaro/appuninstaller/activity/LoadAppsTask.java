/*
 * Fetches the sorted app list on a worker thread while a progress dialog shows, then passes it to
 * the callback on the main thread. The system-apps preference decides whether system apps are
 * included, and AppUtil's saved compare type decides the order.
 */
package com.pelvaro.appuninstaller.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.pelvaro.appuninstaller.R;

import java.util.List;

public class LoadAppsTask extends AsyncTask {
	/**
	 * Written by the worker in doInBackground and read in onPostExecute; AsyncTask makes that
	 * write visible on the main thread.
	 */
	private List<ApplicationInfo> apps;
	
	private ProgressDialog progressDialog = null;
	
	private Context context;
	
	private TaskCallback callback;
	
	public LoadAppsTask(Context context, TaskCallback callback) {
		this.context = context;
		this.callback = callback;
	}
	
	protected Void loadAppsInBackground(Void ... params) {
		boolean showSystemApps = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_system_app", false);
		apps = AppUtil.getInstance(context).getApps(showSystemApps);
		return null;
	}

	
	protected void onLoadFinished(Void result) {

		if (callback != null) {
			// The callback receives the List of ApplicationInfo as its Object result.
			callback.onComplete(apps);
		}
		
 		progressDialog.dismiss();
		super.onPostExecute(result);
	}


	@Override
	protected Object doInBackground(Object[] params) {
		return loadAppsInBackground((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onLoadFinished((Void) result);
	}

	@Override
	protected void onPreExecute() {
 		progressDialog = ProgressDialog.show(context, null, context.getString(R.string.loading_app));
		super.onPreExecute();
	}
}
