/*
 * Reports a background task's cancellation, errors, progress text and final result back to its
 * caller.
 */
package com.pelvaro.appuninstaller.activity;

public interface TaskCallback {
	public void onCancelled();
	public void onError(String error);
	public void onProgress(String message);
	public void onComplete(Object result);
}
