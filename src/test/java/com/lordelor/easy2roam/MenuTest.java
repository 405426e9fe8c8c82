/*
 * Robolectric tests of the main screen's options menu: the five items, the access-costs dialog,
 * the intents for hotspots, network settings and Settings, and the SSID list update. The update
 * runs only once Wi-Fi is logged in and reports success or failure in a toast.
 */
package com.lordelor.easy2roam;

import static com.lordelor.easy2roam.WifiTest.launchAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.lordelor.stubs.OperatorServer;
import com.lordelor.stubs.Phone;
import com.lordelor.trustivewifi.LordelorSSIDList;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The options menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	@Test
	public void accessCostsHotspotsNetworksAndSettings() throws Exception {
		Easy2Roam a = launchAs("alice", "secret");
		RoboMenu menu = new RoboMenu(a);
		// Both callbacks must return true for the menu to be shown; menu_update is expected to be
		// enabled here.
		assertTrue(a.onCreateOptionsMenu(menu) && a.onPrepareOptionsMenu(menu));
		assertEquals(5, menu.size());
		assertTrue(menu.findItem(R.id.menu_update).isEnabled());

		Phone.tap(a, "menu_access_costs");
		AlertDialog costs = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.access_costs), shadowOf(costs).getTitle());
		// The access-costs message includes the zone B text, so it is checked by substring.
		assertTrue(shadowOf(costs).getMessage().toString().contains(a.getString(R.string.access_costs_3g_zone_b)));

		Phone.tap(a, "menu_find_hotspots");
		Intent hotspots = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, hotspots.getAction());
		assertEquals(Easy2Roam.HOTSPOT_URL, hotspots.getDataString());
		Phone.tap(a, "menu_manage_networks");
		assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		Phone.tap(a, "menu_settings");
		assertEquals(Settings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateSsidListWhileConnectedRebuildsTheNetworks() throws Exception {
		Easy2Roam a = launchAs("alice", "secret");
		// Before the update, the open network is not marked as a partner.
		a.tw.updateNetworks();
		assertFalse(a.tw.getHotspot(Phone.OPEN_SSID).isLordelor);
		// Logging in on Wi-Fi first gives the update a connection; after it, refreshed networks
		// mark the open SSID as a partner.
		Phone.tap(a, "login_wifi");
		Phone.tap(a, "menu_update");

		assertEquals(a.getString(R.string.updating_ssid_done), ShadowToast.getTextOfLatestToast());
		a.tw.updateNetworks();
		assertTrue(a.tw.getHotspot(Phone.OPEN_SSID).isLordelor);
	}

	@Test
	public void updateSsidListFailsWithoutAListAndWaitsForAConnection() throws Exception {
		Easy2Roam a = launchAs("alice", "secret");
		// With no connection, menu_update shows no toast at all: the update waits rather than
		// failing.
		Phone.tap(a, "menu_update");
		assertNull(ShadowToast.getLatestToast());

		// Points the stub server at a file named none.csv; with it the update reports failure and
		// the stored list keeps its entries.
		OperatorServer.ssidList = new File("stubs/none.csv");
		Phone.tap(a, "login_wifi");
		Phone.tap(a, "menu_update");
		assertEquals(a.getString(R.string.updating_ssid_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(new LordelorSSIDList(a).isEmpty());
	}
}
