/*
 * Backs up two apps, one of whose APK files has been deleted. The test checks that the failure
 * shows a toast naming that package and leaves no file. It also checks that the other app is still
 * copied in full, named from its label and version, and that the callback's onComplete runs.
 */
package com.pelvaro.appuninstaller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BackupTaskTest {

	@Test
	public void failedCopyShowsAnErrorAndTheOtherAppsAreStillBackedUp() throws Exception {
		SampleApps.resetAppUtil();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File backupDir = new File(activity.getCacheDir(), "backups");
		// The backup_path preference points the task at a directory under the cache.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("backup_path", backupDir.getPath()).commit();
		ApplicationInfo gone = SampleApps.install(activity, "Gone", "com.example.gone", "1.0", 10, 1, 1, false, true);
		ApplicationInfo notes = SampleApps.install(activity, "Notes", "com.example.notes", "2.1", 1000, 1, 1, false, true);
		// With its APK gone, copying this app fails.
		new File(gone.publicSourceDir).delete();
		// A styled label, as an app's resources may give it.
		SpannableString styled = new SpannableString("Notes");
		styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, 0);
		// The expected name "Notes_v-2.1.apk" shows that only the label's plain text goes into the
		// file name.
		notes.nonLocalizedLabel = styled;

		final boolean[] finished = new boolean[1];
		BackupTask task = new BackupTask(activity, Arrays.asList(gone, notes), new TaskCallback() {
			public void onCancelled() {}
			public void onError(String error) {}
			public void onProgress(String message) {}
			public void onComplete(Object result) {
				finished[0] = true;
			}
		});
		task.execute(new Void[0]);
		// get waits for the background work; idling the main looper then runs what the task posts
		// there, such as the toast and onComplete.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(ShadowToast.showedToast("Sorry,Could not backup com.example.gone"));
		assertFalse(new File(backupDir, "Gone_v-1.0.apk").exists());
		// 1000 is the APK size given to install, so the whole file was copied.
		assertEquals(1000, new File(backupDir, "Notes_v-2.1.apk").length());
		assertTrue(finished[0]);
	}
}
