/*
 * Robolectric tests of the main screen's account features: the balance line and top-up button
 * after launch, what the top-up opens, and credentials passed in a trustive-3g launch URI. Each
 * test resets the stub phone in setUp and launches Easy2Roam with saved credentials through the
 * WifiTest helpers.
 */
package com.lordelor.easy2roam;

import static com.lordelor.easy2roam.WifiTest.launchAs;
import static com.lordelor.easy2roam.WifiTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.lordelor.stubs.Phone;
import com.lordelor.utils.LordelorUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The balance, the top-up and the launch with credentials. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	@Test
	public void balanceInEurosOrTimeWithTheTopupButton() throws Exception {
		Easy2Roam a = launchAs("alice", "secret");
		assertEquals("12.50 euros left", text(a, R.id.balance));
		assertEquals(View.VISIBLE, a.findViewById(R.id.topup).getVisibility());
		// The same query for bob yields a time balance of 3600 rather than euros, and validateUser
		// accepts only the matching password.
		assertEquals("3600 time left", a.tw.getBalance("bob", "pw"));
		assertTrue(a.tw.validateUser("bob", "pw"));
		assertFalse(a.tw.validateUser("bob", "wrong"));
		// The test expects a password with an ampersand and a space to still be recognised through
		// the balance URL.
		assertTrue(new LordelorUser(a.tw.getBalanceUrl(), "carol", "p&ss word").isLordelorUser);
		// No log line may contain alice's password, even after the balance checks above.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains("secret"));
	}

	@Test
	public void unknownAccountIsNotALordelorUser() throws Exception {
		Easy2Roam a = launchAs("mallory", "guess");
		assertEquals("not a Lordelor user", text(a, R.id.balance));
		assertEquals(View.GONE, a.findViewById(R.id.topup).getVisibility());
	}

	@Test
	public void topupOpensTheBrowserWithTheCredentialsOrTheLoginScreen() throws Exception {
		Easy2Roam a = launchAs("alice", "secret");
		Phone.tap(a, "topup");
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The expected URL is TOPUP_URL with its user and pass placeholders filled in.
		assertEquals(Easy2Roam.TOPUP_URL.replace("###user###", "alice").replace("###pass###", "secret"), browser.getDataString());

		// the username is cleared on the Settings screen
		Phone.controller.pause();
		// Pausing before the write and resuming after it mimics coming back from Settings; the
		// test expects the main screen to see the empty username, so top-up opens Splash instead
		// of the browser.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("username", "").commit();
		Phone.controller.resume();
		Phone.settle();
		Phone.tap(a, "topup");
		assertEquals(Splash.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void launchWithATrustive3gUriSavesAndUsesTheCredentials() throws Exception {
		// The URI carries user and password as bob:pw; launching with it stores both in the
		// default preferences and uses them for the balance.
		Easy2Roam a = (Easy2Roam) Phone.launch("trustive-3g://bob:pw");
		assertEquals("bob", PreferenceManager.getDefaultSharedPreferences(a).getString("username", null));
		assertEquals("pw", PreferenceManager.getDefaultSharedPreferences(a).getString("password", null));
		assertEquals("3600 time left", text(a, R.id.balance));
	}
}
