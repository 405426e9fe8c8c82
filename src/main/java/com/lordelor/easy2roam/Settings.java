package com.lordelor.easy2roam;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen. Its preferences are stored under the keys that Easy2Roam.loadPrefs reads:
 * username, password and savelogs.
 */
public class Settings extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.settings);
	}
}
