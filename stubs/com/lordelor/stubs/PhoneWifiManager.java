/*
 * Stand-in for the phone's Wi-Fi radio, a Robolectric shadow of WifiManager (registered in
 * robolectric.properties). A scan reports its results with SCAN_RESULTS_AVAILABLE_ACTION.
 * Enabling a configured network joins it: the connection info gets its SSID with the supplicant
 * COMPLETED, and CONNECTIVITY_ACTION reports Wi-Fi connected. Disabling the joined network drops
 * it and reports Wi-Fi disconnected.
 */
package com.lordelor.stubs;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class PhoneWifiManager extends ShadowWifiManager {
	private int joinedNetworkId = -1;

	@Implementation
	@Override
	protected boolean startScan() {
		new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication()
				.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
		return true;
	}

	@Implementation
	@Override
	protected boolean enableNetwork(int netId, boolean attemptConnect) {
		boolean enabled = super.enableNetwork(netId, attemptConnect);
		for (WifiConfiguration wc : getConfiguredNetworks()) {
			if (wc.networkId == netId) {
				join(netId, wc.SSID.replace("\"", ""), SupplicantState.COMPLETED);
				Phone.reportConnectivity(ConnectivityManager.TYPE_WIFI, true);
			}
		}
		return enabled;
	}

	@Implementation
	@Override
	protected boolean disableNetwork(int netId) {
		boolean disabled = super.disableNetwork(netId);
		if (netId == joinedNetworkId) {
			join(-1, WifiManager.UNKNOWN_SSID, SupplicantState.DISCONNECTED);
			Phone.reportConnectivity(ConnectivityManager.TYPE_WIFI, false);
		}
		return disabled;
	}

	private void join(int netId, String ssid, SupplicantState state) {
		joinedNetworkId = netId;
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo shadow = Shadow.extract(info);
		shadow.setSSID(ssid);
		shadow.setNetworkId(netId);
		shadow.setSupplicantState(state);
		setConnectionInfo(info);
	}
}
