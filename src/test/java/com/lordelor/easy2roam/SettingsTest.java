/*
 * Checks that editing the username, password and savelogs preferences on the Settings screen
 * writes them to the default shared preferences under those same keys.
 */
package com.lordelor.easy2roam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void storesUnderTheKeysTheMainScreenReads() {
		// setupActivity runs onCreate, which loads the preference tree that findPreference
		// searches.
		Settings settings = Robolectric.setupActivity(Settings.class);
		((EditTextPreference) settings.findPreference("username")).setText("bob");
		((EditTextPreference) settings.findPreference("password")).setText("pw");
		((CheckBoxPreference) settings.findPreference("savelogs")).setChecked(true);

		// The setters above are expected to persist on their own, with no separate save step.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		assertEquals("bob", prefs.getString("username", null));
		assertEquals("pw", prefs.getString("password", null));
		assertTrue(prefs.getBoolean("savelogs", false));
	}
}
