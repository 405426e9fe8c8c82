/*
 * Robolectric tests of the Wi-Fi side of the main screen: the more-Wi-Fi list, logging in at the
 * partner portal, logging out and the online check. The file also holds the helpers that other
 * test classes import to save credentials, launch Easy2Roam and read text views. The stub
 * OperatorServer records what the portal received, and the WISPr logoff URL saved in SQLite shows
 * whether a session is open.
 */
package com.lordelor.easy2roam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.lordelor.stubs.OperatorServer;
import com.lordelor.stubs.Phone;
import com.lordelor.utils.LordelorSQLiteHelper;
import com.lordelor.utils.UrlGetter;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

import org.apache.http.entity.InputStreamEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** More Wi-Fi, the WISPr login, the Wi-Fi logout and the online check. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	/**
	 * commit writes synchronously, so a launch right after already sees the values; with
	 * launchAs("", "") the main screen asks for credentials through Splash.
	 */
	static void saveCredentials(String user, String pass) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("username", user).putString("password", pass).commit();
	}

	public static Easy2Roam launchAs(String user, String pass) throws Exception {
		saveCredentials(user, pass);
		return (Easy2Roam) Phone.launch(null);
	}

	static String text(Easy2Roam a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the stored logoff URL; the tests expect an empty string when no session is open.
	 */
	static String savedLogoffUrl(Easy2Roam a) {
		LordelorSQLiteHelper helper = new LordelorSQLiteHelper(a);
		return helper.getSavedWISPrLogoffURL(helper.getReadableDatabase());
	}

	@Test
	public void moreWifiListsTheHotspotsAndPickingThePartnerLogsIn() throws Exception {
		Easy2Roam a = launchAs("alice", "secret");
		Phone.tap(a, "more_wifi");

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Adapter rows = dialog.getListView().getAdapter();
		// The stub scan gives three hotspots: row 0 is the partner, coloured and badged, and row 2
		// is the locked one, with no badge.
		assertEquals(3, rows.getCount());
		View partner = rows.getView(0, null, dialog.getListView());
		TextView ssid = (TextView) partner.findViewById(R.id.wifi_row_ssid);
		assertEquals(Phone.PARTNER_SSID, ssid.getText().toString());
		assertEquals(a.getResources().getColor(R.color.lordelor), ssid.getCurrentTextColor());
		assertEquals(View.VISIBLE, partner.findViewById(R.id.wifi_row_lordelor).getVisibility());
		View locked = rows.getView(2, null, dialog.getListView());
		assertEquals(Phone.LOCKED_SSID, ((TextView) locked.findViewById(R.id.wifi_row_ssid)).getText().toString());
		assertEquals(View.GONE, locked.findViewById(R.id.wifi_row_lordelor).getVisibility());

		// Tapping "0" picks the first row, which logs straight in at the partner.
		Phone.tap(a, "0");
		assertEquals(a.getString(R.string.online), text(a, R.id.online_status));
		assertEquals("connected to " + Phone.PARTNER_SSID, text(a, R.id.connected_to));
	}

	@Test
	public void pickingAnUnknownLockedNetworkOpensTheWifiPicker() throws Exception {
		Easy2Roam a = launchAs("alice", "secret");
		Phone.tap(a, "more_wifi");
		// The locked row is not a known network, so the app hands over to the system Wi-Fi picker
		// and stays offline.
		Phone.tap(a, "2");

		assertEquals(a.getString(R.string.unknown_network), ShadowToast.getTextOfLatestToast());
		assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(a).getNextStartedActivity().getAction());
		assertEquals(a.getString(R.string.offline), text(a, R.id.online_status));
	}

	@Test
	public void wifiLoginAtThePartnerPortal() throws Exception {
		Easy2Roam a = launchAs("alice", "secret");
		Phone.tap(a, "login_wifi");

		// The portal sees the user name with its LORD/ prefix, and a successful login stores the
		// logoff URL for the later logout.
		assertEquals("LORD/alice", OperatorServer.portalUserName);
		assertEquals("https://secure.hotspot.example/wispr/logoff", savedLogoffUrl(a));
		assertEquals(a.getString(R.string.online), text(a, R.id.online_status));
		assertEquals("connected to " + Phone.PARTNER_SSID, text(a, R.id.connected_to));
	}

	@Test
	public void wifiLoginWithAWrongPasswordStaysOffline() throws Exception {
		Easy2Roam a = launchAs("alice", "wrong");
		Phone.tap(a, "login_wifi");

		assertFalse(OperatorServer.loggedIn);
		// A rejected login saves no logoff URL.
		assertEquals("", savedLogoffUrl(a));
		assertEquals(a.getString(R.string.offline), text(a, R.id.online_status));
	}

	@Test
	public void logoutEndsTheSessionAndLeavesTheNetwork() throws Exception {
		Easy2Roam a = launchAs("alice", "secret");
		Phone.tap(a, "login_wifi");
		Phone.tap(a, "logout");

		// Logout calls the logoff URL exactly once, clears it and leaves Wi-Fi, so the status
		// shows not connected.
		assertEquals(1, OperatorServer.logoffs);
		assertEquals("", savedLogoffUrl(a));
		assertNotEquals(SupplicantState.COMPLETED, a.tw.wm.getConnectionInfo().getSupplicantState());
		assertEquals(a.getString(R.string.offline), text(a, R.id.online_status));
		assertEquals(a.getString(R.string.not_connected), text(a, R.id.connected_to));
	}

	@Test
	public void onlineOnlyPastTheCaptivePortal() throws Exception {
		Easy2Roam a = launchAs("alice", "wrong");
		// Being on the captive Wi-Fi is not enough: isOnline stays false after a rejected portal
		// login and turns true only after a login that succeeds.
		assertFalse(a.tw.isOnline());
		Phone.tap(a, "login_wifi");
		assertFalse(a.tw.isOnline());
		assertTrue(a.tw.login("alice", "secret"));
		assertTrue(a.tw.isOnline());

		// a page whose body times out is an error, not a page without content
		InputStreamEntity timedOut = new InputStreamEntity(new InputStream() {
			public int read() throws IOException {
				throw new SocketTimeoutException();
			}
		});
		// SocketTimeoutException is an IOException, and getEntityThenConsume is expected to pass
		// it on.
		assertThrows(IOException.class, () -> UrlGetter.getEntityThenConsume(timedOut));
	}

	@Test
	public void getHotspotByPositionOrSsid() throws Exception {
		Easy2Roam a = launchAs("alice", "secret");
		assertEquals(Phone.PARTNER_SSID, a.tw.getHotspot(0).SSID);
		// Index 3 is past the three hotspots, and an unknown SSID also gives null rather than an
		// exception.
		assertNull(a.tw.getHotspot(3));
		assertEquals(Phone.LOCKED_SSID, a.tw.getHotspot(Phone.LOCKED_SSID).SSID);
		assertNull(a.tw.getHotspot("Elsewhere"));
	}
}
