/*
 * Runs AppUtil.backupApps off the main thread behind a modal progress dialog. onPreExecute shows
 * the dialog with a Cancel button that sets the cancelled flag, which the worker's CancelChecker
 * reads before each app. Progress labels travel from the worker through currentLabel and
 * publishProgress to the dialog message, and errors are posted to the main looper as toasts. When
 * the work ends, the dialog is dismissed and a success toast shows unless the job was cancelled.
 * The flag is then reset and the caller's callback gets onComplete.
 */
package com.pelvaro.appuninstaller.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.pelvaro.appuninstaller.R;

import java.util.ArrayList;
import java.util.List;

public class BackupTask extends AsyncTask{
	private ProgressDialog progressDialog = null;
	
	private Context context;
	
	private TaskCallback callback;
	
	private String currentLabel = null;
	
	/**
	 * volatile because the Cancel button writes it on the main thread and the worker reads it.
	 */
	private volatile boolean cancelled = false;

	private List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
	
	public BackupTask(Context context, ApplicationInfo app, TaskCallback callback) {
		if (app != null) {
			apps.add(app);
		}
		
		this.context = context;
		this.callback = callback;
	}

	public BackupTask(Context context, List<ApplicationInfo> apps, TaskCallback callback) {
		this.apps = apps;
		this.context = context;
		this.callback = callback;
	}
	
	private void showToast(String message, int duration) {
		Log.d("Toast", message);
		Toast.makeText(context, message, duration).show();
	}
	
	protected Void doBackup(Void ... params) {
		AppUtil.getInstance(context).backupApps(apps, new TaskCallback() {

			@Override
			public void onCancelled() {}

			// Called on the worker thread; a toast can show only on the main thread.
			@Override
			public void onError(final String error) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						showToast(error, Toast.LENGTH_SHORT);
					}
				});
			}

			@Override
			public void onProgress(String message) {
				// Set on the worker before publishProgress; publishBackupProgress reads it on the
				// main thread.
				currentLabel = message;
				publishProgress(new Void[0]);
			}

			@Override
			public void onComplete(Object result) {}
			
		}, new CancelChecker() {
			
			@Override
			public boolean isCancelled() {
				return cancelled;
			}
		});
		
		return null;
	}
	
	protected void onBackupFinished(Void result) {
		if (!cancelled) {
		 	showToast("Backup completed successfully. Check your apps in following path.\n" + PrefUtils.getBackupPath(context), Toast.LENGTH_LONG);
		}
		
		cancelled = false;
		progressDialog.dismiss();
		
		if (callback != null) {
			callback.onComplete(null);
		}
		
		super.onPostExecute(result);
	}


 	protected void publishBackupProgress(Void ... values) {
 		super.onProgressUpdate(values);
 		if (currentLabel != null) {
			progressDialog.setMessage("Backing up " + currentLabel);
		}
	}
 	
	@Override
	protected Object doInBackground(Object[] params) {
		return doBackup((Void[]) params);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Object result) {
		onBackupFinished((Void) result);
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
 		progressDialog.setMessage("Backing up applications...");

 		// Back presses and outside taps don't close it; only the Cancel button stops the job, and
 		// only between apps, after the current copy finishes.
 		progressDialog.setCancelable(false);
 		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
 				context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

 					public void onClick(DialogInterface dialog, int which) {

 						cancelled = true;
 						showToast("Backup cancelled.", Toast.LENGTH_LONG);
 					}
 				});

 		progressDialog.show();	
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		publishBackupProgress((Void[]) values);
	}
}
