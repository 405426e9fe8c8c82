/*
 * Robolectric tests of what the main screen does at launch: the operator line with its zone and
 * colour, the disabled APN entry, and the data-roaming dialog. They also cover the first Wi-Fi
 * scan, whose list order and first entry drive the Wi-Fi buttons.
 */
package com.lordelor.easy2roam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.TextView;

import com.lordelor.stubs.Phone;
import com.lordelor.trustivewifi.Hotspot;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The start and the first Wi-Fi scan. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	@Test
	public void startShowsTheOperatorAndCreatesTheDisabledApn() throws Exception {
		Easy2Roam a = (Easy2Roam) Phone.launch(null);

		TextView operator = (TextView) a.findViewById(R.id.mobile_operator);
		assertEquals(Phone.OPERATOR_NAME + " (Zone A)", operator.getText().toString());
		assertEquals(a.getResources().getColor(R.color.blue), operator.getCurrentTextColor());
		assertTrue(a.findViewById(R.id.login_3g).isEnabled());
		// Launch already adds the APN entry in its disabled form, so the preferred APN shows that
		// value.
		assertEquals(Phone.OPERATOR_APN + "lordelor", Phone.preferredApn());
		// With roaming left at its default, the roaming dialog must not appear.
		assertNull(roamingDialog(a));
	}

	@Test
	public void dataRoamingOffOffersThePhoneSettings() throws Exception {
		// Settings here is android.provider.Settings from the imports, not the app's Settings
		// screen; turning data roaming off makes launch show the roaming dialog.
		Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.DATA_ROAMING, 0);
		Easy2Roam a = (Easy2Roam) Phone.launch(null);

		AlertDialog dialog = roamingDialog(a);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Phone.settle();
		// The dialog's neutral button opens the phone's own settings activity.
		assertEquals("com.android.phone.Settings", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Searches all shown dialogs by title rather than taking the latest one, since other dialogs
	 * may have opened after it; returns null when none matches.
	 */
	private static AlertDialog roamingDialog(Easy2Roam a) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && a.getString(R.string.enable_data_roaming_title)
					.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		return null;
	}

	@Test
	public void scanListsPartnerThenConfiguredThenOpenHotspots() throws Exception {
		Easy2Roam a = (Easy2Roam) Phone.launch(null);

		assertTrue(((WifiManager) a.getSystemService(WifiManager.class)).isWifiEnabled());
		List<String> ssids = new ArrayList<String>();
		for (Hotspot hs : a.tw.getNetworks())
			ssids.add(hs.SSID);
		// Expected order: the partner hotspot first, then the open one, then the locked one,
		// matching the ordering in HotspotTest.
		assertEquals(List.of(Phone.PARTNER_SSID, Phone.OPEN_SSID, Phone.LOCKED_SSID), ssids);
		TextView first = (TextView) a.findViewById(R.id.first_wifi);
		assertEquals(Phone.PARTNER_SSID, first.getText().toString());
		assertEquals(a.getResources().getColor(R.color.lordelor), first.getCurrentTextColor());
		assertTrue(a.findViewById(R.id.login_wifi).isEnabled());
		assertTrue(a.findViewById(R.id.more_wifi).isEnabled());
		// No dialog is left showing once the scan is done.
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void scanWithoutNetworksShowsNoNetwork() throws Exception {
		// With no arguments the stub scan is empty, which disables both Wi-Fi buttons.
		Phone.setScanResults();
		Easy2Roam a = (Easy2Roam) Phone.launch(null);

		assertEquals(a.getString(R.string.no_network), ((TextView) a.findViewById(R.id.first_wifi)).getText().toString());
		assertFalse(a.findViewById(R.id.login_wifi).isEnabled());
		assertFalse(a.findViewById(R.id.more_wifi).isEnabled());
	}
}
