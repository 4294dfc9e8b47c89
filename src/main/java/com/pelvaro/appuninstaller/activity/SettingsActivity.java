package com.pelvaro.appuninstaller.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.pelvaro.appuninstaller.R;

/**
 * Shows the preferences that the other classes read through PreferenceManager.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
