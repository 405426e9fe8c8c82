/*
 * Robolectric tests of the three buttons on the Splash login screen. Submit stores the entered
 * credentials and ends with RESULT_OK. Register opens a sign-up page in the browser and ends with
 * RESULT_REGISTER. Help shows the help text in a dialog that its neutral button closes.
 */
package com.lordelor.easy2roam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void submitSavesTheCredentials() {
		Splash splash = Robolectric.setupActivity(Splash.class);
		((TextView) splash.findViewById(R.id.splash_username)).setText("alice");
		((TextView) splash.findViewById(R.id.splash_password)).setText("secret");
		// The preferences are read right after the click, so submit must write them before it
		// returns.
		splash.findViewById(R.id.splash_submit).performClick();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(splash);
		assertEquals("alice", prefs.getString("username", null));
		assertEquals("secret", prefs.getString("password", null));
		// Splash both sets RESULT_OK and finishes, handing control back to its caller.
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(splash).getResultCode());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void registerOpensTheSignUpPage() {
		Splash splash = Robolectric.setupActivity(Splash.class);
		splash.findViewById(R.id.splash_register).performClick();

		ShadowActivity shadow = Shadows.shadowOf(splash);
		Intent browser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Only this path is checked; the rest of the sign-up URL is left open.
		assertTrue(browser.getDataString().contains("/promocode/mobile/"));
		assertEquals(Splash.RESULT_REGISTER, shadow.getResultCode());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void helpShowsTheHelpText() {
		Splash splash = Robolectric.setupActivity(Splash.class);
		splash.findViewById(R.id.splash_help).performClick();

		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.help), Shadows.shadowOf(help).getMessage().toString());
		help.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The button's dismissal goes through the main looper, so the looper is idled before
		// isShowing is checked.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertFalse(help.isShowing());
	}
}
