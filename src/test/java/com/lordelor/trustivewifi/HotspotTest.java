/*
 * Checks how Hotspot orders in a TreeSet built from stub scan results, the configured networks and
 * an in-memory network table. The expected order is the active partner first, then the configured
 * network, then open ones by signal strength, with the secured unknown network last.
 */
package com.lordelor.trustivewifi;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class HotspotTest {

	@Test
	public void partnerThenConfiguredThenOpenThenStrongerSignal() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE network (id INTEGER, name TEXT, ssid TEXT, prefix TEXT, suffix TEXT, status TEXT)");
		// Only Partner counts as an active partner; Old is inactive, and Zone is expected among
		// the open hotspots despite its active row.
		db.execSQL("INSERT INTO network VALUES (1, 'p', 'Partner', '', '', 'active'), (2, 'o', 'Old', '', '', 'inactive'),"
				+ " (2341, '3G-A', 'Zone', '', '', 'active')");
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		home.networkId = 7;
		List<WifiConfiguration> configured = List.of(home);

		TreeSet<Hotspot> set = new TreeSet<Hotspot>();
		set.add(hotspot("Weak", "", -90, configured, db));
		set.add(hotspot("Weak2", "", -90, configured, db));
		set.add(hotspot("Locked", "[WPA2]", -30, configured, db));
		set.add(hotspot("Home", "[WPA2]", -80, configured, db));
		set.add(hotspot("Partner", "[ESS]", -95, configured, db));
		set.add(hotspot("Old", "", -40, configured, db));
		set.add(hotspot("Zone", "", -20, configured, db));

		List<String> order = new ArrayList<String>();
		for (Hotspot hs : set)
			order.add(hs.SSID);
		// Weak and Weak2 share a level, yet both remain, so the ordering must not treat them as
		// equal; Locked comes last despite its strong signal.
		assertEquals(List.of("Partner", "Home", "Zone", "Old", "Weak", "Weak2", "Locked"), order);
		// The configured Home entry carries the network id 7 from its configuration.
		assertEquals(7, set.higher(set.first()).networkId);
	}

	private static Hotspot hotspot(String ssid, String caps, int level, List<WifiConfiguration> configured, SQLiteDatabase db) {
		// The BSSID depends only on SSID length, so "Weak" gives 02:00:00:00:00:04.
		ScanResult sr = ShadowScanResult.newInstance(ssid, "02:00:00:00:00:0" + ssid.length(), caps, level, 2412);
		return new Hotspot(sr, configured, db);
	}
}
