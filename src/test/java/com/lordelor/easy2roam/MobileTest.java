/*
 * Robolectric tests of the 3G side of the main screen: asking for credentials through Splash,
 * switching the preferred APN on login and back on logout, reacting to an APN update that changes
 * no rows, the zone B warning, and the no-network state for an unlisted operator or a missing SIM.
 * LockedApnSettings replaces the stub TelephonyProvider in the test where the update must fail.
 */
package com.lordelor.easy2roam;

import static com.lordelor.easy2roam.WifiTest.launchAs;
import static com.lordelor.easy2roam.WifiTest.saveCredentials;
import static com.lordelor.easy2roam.WifiTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordelor.stubs.Phone;
import com.lordelor.stubs.TelephonyProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The 3G login and logout, and coming back from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class MobileTest {

	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	/**
	 * Simulates the user leaving Splash: credentials are saved as Splash would save them, the
	 * queued Splash intent is answered with result, and the main screen is resumed only if that
	 * result did not finish it.
	 */
	static void returnFromSplash(Activity a, String user, String pass, int result) {
		Phone.controller.pause();
		saveCredentials(user, pass);
		// getNextStartedActivity consumes the Splash intent, which is why the tests only peek at
		// it beforehand.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), result, null);
		if (!a.isFinishing())
			Phone.controller.resume();
		Phone.settle();
	}

	@Test
	public void login3gAsksForCredentialsThenDropsWifiAndEnablesTheApn() throws Exception {
		Easy2Roam a = launchAs("", "");
		Phone.tap(a, "login_3g");
		assertEquals(Splash.class.getName(), shadowOf(a).peekNextStartedActivity().getComponent().getClassName());
		returnFromSplash(a, "alice", "secret", Activity.RESULT_OK);
		Phone.tap(a, "more_wifi");
		// Row 1 of the more-Wi-Fi list is the open network; joining it before the 3G login lets
		// the test see Wi-Fi dropped.
		Phone.tap(a, "1");
		assertEquals("connected to " + Phone.OPEN_SSID, text(a, R.id.connected_to));
		Phone.tap(a, "login_3g");

		// 3G login makes the operator APN preferred, leaves Wi-Fi short of COMPLETED, and labels
		// the connection with its zone.
		assertEquals(Phone.OPERATOR_APN, Phone.preferredApn());
		assertNotEquals(SupplicantState.COMPLETED, a.tw.wm.getConnectionInfo().getSupplicantState());
		assertEquals(a.getString(R.string.online), text(a, R.id.online_status));
		assertEquals("connected to " + Phone.OPERATOR_NAME + " (Zone A)", text(a, R.id.connected_to));
		ImageView logo = (ImageView) a.findViewById(R.id.online_logo);
		assertEquals(R.drawable.icon_3g, shadowOf(logo.getDrawable()).getCreatedFromResId());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.warning_zone_b).getVisibility());

		Phone.tap(a, "logout");
		// Logout returns the preferred APN to the value seen at start, when the entry is disabled.
		assertEquals(Phone.OPERATOR_APN + "lordelor", Phone.preferredApn());
		assertEquals(a.getString(R.string.offline), text(a, R.id.online_status));
	}

	/** A phone whose APN settings can't be changed. */
	public static class LockedApnSettings extends TelephonyProvider {
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			// Zero rows updated makes every APN change look failed.
			return 0;
		}
	}

	@Test
	public void a3gLoginThatFailsEndsTheProgressAndLetsWifiConnect() throws Exception {
		// Registered under the telephony authority, so this test's APN updates reach
		// LockedApnSettings.
		Robolectric.setupContentProvider(LockedApnSettings.class, "telephony");
		Easy2Roam a = launchAs("alice", "secret");
		Phone.tap(a, "login_3g");

		// The failed login shows the error toast and closes the progress dialog, and Wi-Fi can
		// still connect afterwards.
		assertEquals(a.getString(R.string.error_occured), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Phone.tap(a, "more_wifi");
		Phone.tap(a, "1");
		assertEquals("connected to " + Phone.OPEN_SSID, text(a, R.id.connected_to));
	}

	@Test
	public void zoneBShowsTheWarningThatOpensTheAccessCosts() throws Exception {
		// 20820 is a zone B code in the network table, so the operator name turns red and the
		// label reads Zone B.
		Phone.setOperator("20820", "Roam Mobile");
		Easy2Roam a = launchAs("alice", "secret");
		assertEquals(a.getResources().getColor(R.color.red), ((TextView) a.findViewById(R.id.mobile_operator)).getCurrentTextColor());
		Phone.tap(a, "login_3g");

		assertEquals("connected to Roam Mobile (Zone B)", text(a, R.id.connected_to));
		Phone.tap(a, "warning_zone_b");
		assertEquals(a.getString(R.string.access_costs), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void noNetworkWithoutAReadySimOrForAnUnlistedOperator() throws Exception {
		Phone.setOperator("99999", "Unlisted");
		Easy2Roam a = launchAs("alice", "secret");
		assertEquals(a.getString(R.string.no_network), text(a, R.id.mobile_operator));
		assertFalse(a.findViewById(R.id.login_3g).isEnabled());

		// Phone.start runs again before the SIM is marked absent; the second launch must still
		// show no network and a disabled 3G button.
		Phone.start();
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		a = launchAs("alice", "secret");
		assertEquals(a.getString(R.string.no_network), text(a, R.id.mobile_operator));
		assertFalse(a.findViewById(R.id.login_3g).isEnabled());
	}

	@Test
	public void registerOnTheLoginScreenClosesTheMainScreen() throws Exception {
		Easy2Roam a = launchAs("", "");
		Phone.tap(a, "login_3g");
		// RESULT_REGISTER from Splash finishes the main screen, so returnFromSplash skips the
		// resume.
		returnFromSplash(a, "", "", Splash.RESULT_REGISTER);
		org.junit.Assert.assertTrue(a.isFinishing());
	}
}
