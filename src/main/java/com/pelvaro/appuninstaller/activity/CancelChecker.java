/*
 * Lets a long job poll whether its owner asked it to stop.
 */
package com.pelvaro.appuninstaller.activity;

public interface CancelChecker {
	public boolean isCancelled();
}
