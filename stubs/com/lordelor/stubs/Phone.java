/*
 * Stand-in for the phone around the app, in Robolectric: it grants the manifest's permissions,
 * has a ready SIM on a listed operator, data roaming on, three Wi-Fi networks in range (a partner
 * hotspot, another open one and a locked one), the telephony provider, and a mobile data link
 * that comes up while the preferred APN is the operator's real one. It also launches the app
 * through its manifest, lets it settle, and taps its views like a user.
 */
package com.lordelor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.lordelor.trustivewifi.LordelorWifi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

public final class Phone {
	/** The SIM's operator: MCC+MNC 29505 is listed as Zone A in the default SSID list. */
	public static final String OPERATOR = "29505";
	public static final String OPERATOR_NAME = "Partner Mobile";
	/** The only APN value the operator's network accepts. */
	public static final String OPERATOR_APN = "mobilitypass.com";
	public static final String PARTNER_SSID = "CityNet-Free";
	public static final String OPEN_SSID = "FreeCafe";
	public static final String LOCKED_SSID = "HomeNet";

	private static boolean mobileData;
	private static final List<Object> PAST_INSTANCES = new ArrayList<Object>();
	/** The controller of the last launched activity. */
	public static ActivityController<? extends Activity> controller;

	private Phone() {
	}

	/** Sets up the phone for a fresh start of the app, and the operator's servers. */
	public static void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);

		setOperator(OPERATOR, OPERATOR_NAME);
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.DATA_ROAMING, 1);

		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(false);
		setScanResults(
				ShadowScanResult.newInstance(PARTNER_SSID, "02:00:00:00:00:01", "", -70, 2412),
				ShadowScanResult.newInstance(OPEN_SSID, "02:00:00:00:00:02", "", -50, 2437),
				ShadowScanResult.newInstance(LOCKED_SSID, "02:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -40, 2462));

		Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
		mobileData = false;
		app.getContentResolver().registerContentObserver(TelephonyProvider.CARRIERS, true,
				new ContentObserver(new Handler(Looper.getMainLooper())) {
					@Override
					public void onChange(boolean selfChange) {
						boolean up = OPERATOR_APN.equals(preferredApn());
						if (up != mobileData) {
							mobileData = up;
							reportConnectivity(ConnectivityManager.TYPE_MOBILE, up);
						}
					}
				});

		// A new process: the app's threads end and its Wi-Fi singleton starts anew. The old one
		// stays reachable, as its finalizer would close the HTTP client that the whole JVM shares.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (isUtilityThread(t))
				t.interrupt();
		PAST_INSTANCES.add(ReflectionHelpers.getStaticField(LordelorWifi.class, "INSTANCE"));
		ReflectionHelpers.setStaticField(LordelorWifi.class, "INSTANCE", null);
		OperatorServer.start();
	}

	public static void setOperator(String mccmnc, String name) {
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setSimState(TelephonyManager.SIM_STATE_READY);
		tm.setSimOperator(mccmnc);
		tm.setSimOperatorName(name);
		tm.setNetworkOperator(mccmnc);
		tm.setNetworkOperatorName(name);
		tm.setSimSerialNumber("8929505000000000001");
	}

	public static void setScanResults(ScanResult... results) {
		WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wm).setScanResults(new ArrayList<ScanResult>(Arrays.asList(results)));
	}

	/** The apn value of the preferred APN, or null. */
	public static String preferredApn() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://telephony/carriers/preferapn"), new String[] { "apn" }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	static void reportConnectivity(int type, boolean connected) {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	/** Launches the app as its launcher does, or with a VIEW intent for the given URI. */
	public static Activity launch(String uri) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = uri == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		String activity = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		controller = Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), intent).setup();
		settle();
		return controller.get();
	}

	/** Taps a view or menu item of the activity by its id name, or a row of the open dialog by its number. */
	public static void tap(Activity a, String what) {
		if (what.matches("\\d+")) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			shadowOf(dialog).clickOnItem(Integer.parseInt(what));
		} else {
			int id = a.getResources().getIdentifier(what, "id", a.getPackageName());
			View v = a.findViewById(id);
			if (v == null)
				shadowOf(a).clickMenuItem(id);
			else if (v.isEnabled() && v.isShown())
				v.performClick();
			else
				throw new IllegalStateException(what + " is disabled or hidden");
		}
		settle();
	}

	/** Runs the main looper until the app's background actions have answered. */
	public static void settle() {
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				busy |= isUtilityThread(t) && t.isAlive() && t.getState() != Thread.State.TIMED_WAITING;
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the thread runs one of the app's background actions (UtilityThreads). */
	private static boolean isUtilityThread(Thread t) {
		return t.getClass().getName().endsWith("$UtilityThread");
	}
}
