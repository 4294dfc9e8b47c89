/*
 * Opens the system uninstall screen for one app, or for each app in a list, from a worker thread.
 * It then empties AppUtil's cache and calls onComplete on the main thread. When a single app is
 * set it is used and the list is ignored. Since uninstallApp only opens screens, onComplete means
 * the requests were sent, not that apps were removed. Emptying the cache makes the next getApps
 * reload from the package manager.
 */
package com.pelvaro.appuninstaller.activity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;

import java.util.List;

public class UninstallTask extends AsyncTask {
	private List<ApplicationInfo> apps;

	private Context context;
	
	private TaskCallback callback;
	
	/**
	 * Checked before each app in the list loop; once set, the remaining apps are skipped.
	 */
	private boolean cancelled = false;

	private ApplicationInfo app;
	
	public UninstallTask(Context context, ApplicationInfo app, TaskCallback callback) {
		this.app = app;
		this.context = context;
		this.callback = callback;
	}

	public UninstallTask(Context context, List<ApplicationInfo> apps, TaskCallback callback) {
		this.context = context;
		this.apps = apps;
		this.callback = callback;
	}
	
	protected Void doUninstall(Void ... params) {
		if (app != null) {
			AppUtil.getInstance(context).uninstallApp(app);
		}
		else {
			if (apps.size() > 0) {
				for (int i = 0; i < apps.size(); i++) {
					if (cancelled) {
						break;
					}

					ApplicationInfo app = apps.get(i);
					AppUtil.getInstance(context).uninstallApp(app);
				}
			}
		}
		
		AppUtil.getInstance(context).clearApps();
		return null;
	}
	
	protected void onUninstallFinished(Void result) {
		
		super.onPostExecute(result);
		
		if (callback != null) {
			callback.onComplete(new Object());
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return doUninstall((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		onUninstallFinished((Void) result);
	}
}
