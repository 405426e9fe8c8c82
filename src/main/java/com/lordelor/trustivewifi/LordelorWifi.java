/*
 * Singleton around WifiManager that keeps a ranked set of visible hotspots and reports Wi-Fi
 * changes to a single WifiListener. Construction opens the helper's database and registers three
 * broadcast receivers. Wi-Fi becoming enabled starts a scan, scan results rebuild wifiNetworks
 * through updateNetworks and then fire WIFI_SCAN_FINISHED, and network state changes become
 * connection events. getConnectedHotspot, disconnect and login find the current hotspot by SSID in
 * wifiNetworks, so they give null or false until a scan has filled it. Account queries go through
 * LordelorUser, and SSID list refreshes are handed to the SQLite helper.
 */
package com.lordelor.trustivewifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lordelor.easy2roam.Easy2Roam;
import com.lordelor.utils.UrlGetter;
import com.lordelor.utils.LordelorSQLiteHelper;
import com.lordelor.wispr.WISPr;

import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class LordelorWifi {
	private static final String TAG = "LordelorWifi";
	
    /**
     * Set by the first getInstance call and cleared in finalize.
     */
    private static LordelorWifi INSTANCE = null;
    private WifiListener wifiListener;
    
    public WifiManager wm;
    Easy2Roam context;
    /**
     * Ordered by Hotspot.compareTo, so iteration and getHotspot(int) follow that ranking;
     * updateNetworks locks it while rebuilding.
     */
    public TreeSet<Hotspot> wifiNetworks;
	
    LordelorSQLiteHelper dbHelper;
	SQLiteDatabase db;

	/**
	 * ###user### and ###pass### are placeholders for the caller to substitute, in the same form
	 * that LordelorUser fills for getBalanceUrl.
	 */
	public String getTopupUrl() {
		return "https://secure.hotspot.example/account/login.php?username=###user###&password=###pass###";
	}
	
	public String getHotspotLocatorUrl() {
		return "http://www.hotspot.example/search";
	}
	
	public String getSSIDListUrl() {
		return "https://secure.hotspot.example/hotspotter/network/?version=2005-01-01T00:00:00&partner=Example";
	}
	
	public String getBalanceUrl() {
		return "https://secure.hotspot.example/hotspotter/account/android/?username=###user###&password=###pass###";
	}
	
	public String getRegisterUrl() {
		return "https://secure.hotspot.example/promocode/mobile/";		
	}
	
	
	public void setWifiListener(WifiListener wl) {
        this.wifiListener = wl;
	}
	
	/**
	 * Does nothing until setWifiListener has been called. The listener runs on the caller's
	 * thread, which for the receivers below is the main thread.
	 */
	public void fireEvent (State state) {
		if (wifiListener != null) {
			Log.d(TAG,"Firing event " + state);
			wifiListener.onWifiStateChanged(state);
		}
	}
	
    /**
     * The receivers registered here are unregistered only in finalize.
     */
    private LordelorWifi(Easy2Roam context) {
    	Log.d(TAG, "Created LordelorWifi");
    	this.context = context;
    	wifiNetworks = new TreeSet<Hotspot>();
        wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	dbHelper = new LordelorSQLiteHelper(context);
    	db = dbHelper.getWritableDatabase();
        
		context.registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
		context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));		
		context.registerReceiver(networkReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));		

    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever they pass.
     */
    public static LordelorWifi getInstance(Easy2Roam context) {
        if(INSTANCE == null) {
            INSTANCE = new LordelorWifi(context);
        }
        return INSTANCE;
    }

    /**
     * Runs when the instance is garbage collected. INSTANCE is cleared first so that a later
     * getInstance builds a new one; the first exception among the close and unregister calls skips
     * the rest.
     */
    public void finalize() {
    	Log.d(TAG, "Finalizing");
    	UrlGetter.close();
    	
    	try {
        	INSTANCE = null;
        	db.close();
        	context.unregisterReceiver(scanReceiver);
        	context.unregisterReceiver(wifiStateReceiver);        	
        	context.unregisterReceiver(networkReceiver);    
    	} catch (Exception e) {
    		// do nothing
    	} finally {
    		try {
    			super.finalize();
        	} catch (Throwable t) {
        		// do nothing
        	}    		
    	}
    }
    
	/**
	 * Checks if WIFI is enabled.
	 * @return true if Wi-Fi is enabled
	 */
	public boolean isWifiEnabled() {
		boolean ret = wm.isWifiEnabled();
		Log.d(TAG, "isWifiEnabled returned " + ret);
		return ret;
	}

	/**
	 * Sets the Wi-Fi enabled state.
	 * @param state state to set
	 * @return true if the operation succeeds
	 */
	public boolean setWifiEnabled(boolean state) {
		Log.d(TAG, "setWifiEnabled(" + state + ")");
		return wm.setWifiEnabled(state);
	}

	/**
	 * Start an async scan for Wi-Fi networks.
	 * @return true if the scan is initiated.
	 */
	public boolean startScan() {
		Log.d(TAG, "startScan()");
		fireEvent(State.WIFI_SCAN_STARTED);  
		// The start event goes out before the request, whether or not startScan succeeds; results
		// arrive through scanReceiver.
		return wm.startScan();
	}

	public Hotspot getConnectedHotspot() {
    	Hotspot hs;
		
    	if (wm.getConnectionInfo() == null) {
    		return null;
    	}
    	
    	// getSSID may return the name in quotes, so the quotes are stripped before comparing with
    	// the bare scan SSIDs.
    	String ssid = wm.getConnectionInfo().getSSID().replaceAll("\"", "");
        
        for (Iterator<Hotspot> it = wifiNetworks.iterator(); it.hasNext();) {
        	hs = it.next();
        	if (hs.SSID.equals(ssid)) {
        		return hs;
        	}
        }
    	return null;
	}
	
	public boolean canConnect(Hotspot hs) {
		return (hs != null && (hs.isConfigured || hs.isOpen));
	}
	
	public boolean connect(Hotspot hs) {
		boolean ret = false;

		// An open network without a configuration first gets one added, with the SSID in quotes as
		// the platform expects and no key management. If addNetwork fails it returns -1,
		// setNetworkId ignores that, and the method returns false.
		if (!hs.isConfigured && hs.isOpen) {
    		WifiConfiguration wc = new WifiConfiguration();
    		wc.SSID = "\"" + hs.SSID + "\"";
			wc.BSSID = hs.BSSID;
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wc.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wc.priority = 1;

			Log.d(TAG, "Adding a new wificonfiguration to the list of networks: " + wc);
			hs.setNetworkId(wm.addNetwork(wc));	
		}
    	if (hs.isConfigured) {
    		Log.d(TAG, "Connecting to hotspot: " + hs);
    		// Passing true disables the other configured networks, so the device attempts this
    		// one.
    		ret = wm.enableNetwork(hs.networkId, true);
		} else {
			Log.d(TAG, "Connection requested, but hotspot not configured yet: " + hs);
    	}
    	return ret;
	}
	
	public boolean disconnect () {
		Hotspot hs = getConnectedHotspot();
		
		// Returns false when the current network is not in wifiNetworks.
		return (hs != null) ? wm.disableNetwork(hs.networkId) : false;
	}
	
	public boolean login(String username, String password) {
    	Hotspot hs = getConnectedHotspot();
    	
    	if (hs == null || !hs.isLordelor) {
    		Log.d(TAG, "Hotspot is null or not Lordelor, can't login");
    		return false;
    	}

    	// Decorates the username with the hotspot's database values: prefix ab, suffix cd and user
    	// joe give ab/joe@cd, and empty or null parts are left out.
    	if (hs.prefix != null) { // could be ''
    		if (!hs.prefix.equals("")) {
    			username = hs.prefix + "/" + username;
    		}
    	}
		if (hs.suffix != null) { // could be ''
			if (!hs.suffix.equals("")) {
				username = username + "@" + hs.suffix;
			}
    	}
    	
		WISPr.init(username, password);
		String logoffurl = WISPr.login();    	
		// A non-empty logoff URL from WISPr.login counts as success and is stored for logout.
		if (logoffurl != null && !logoffurl.equals("")) {
    		dbHelper.saveWISPrLogoffURL(db, logoffurl);
    		return true;
    	}
    	return false;
	}

	public boolean logout () {
    	Log.d(TAG, "LOGOFF URL: " + dbHelper.getSavedWISPrLogoffURL(db));
    	if (WISPr.logout(dbHelper.getSavedWISPrLogoffURL(db))) {
    		// On success the stored URL is reset to empty.
    		dbHelper.saveWISPrLogoffURL(db,"");
    		return true;
    	}
    	return false;
	}

	
	// Return calculated GUI state taking various variables into account
    public State getConnectionStatus() {
    	State ret;
    	
		if (!wm.isWifiEnabled()) {
    		ret = State.WIFI_DISABLED; // Wi-Fi is turned off
    	} else {
    		SupplicantState ss = wm.getConnectionInfo().getSupplicantState();
    		// Maps supplicant states to GUI states; any state not listed, such as DISCONNECTED or
    		// INACTIVE, becomes WIFI_DISCONNECTED.
    		switch (ss) {
    		case SCANNING: 
    			ret = State.WIFI_SCANNING;
    			Log.d(TAG, "getConnectionStatus() returns WIFI_SCANNING");
    			break;
    		case ASSOCIATED:
    		case ASSOCIATING: 
    		case FOUR_WAY_HANDSHAKE: 
    		case GROUP_HANDSHAKE: 
    			ret = State.WIFI_CONNECTING;
    			Log.d(TAG, "getConnectionStatus() returns WIFI_CONNECTING");
    			break;
    			
    		case COMPLETED:
    			ret = State.WIFI_CONNECTED;
    			Log.d(TAG, "getConnectionStatus() returns WIFI_CONNECTED");
    			break;

    		default:
    			ret = State.WIFI_DISCONNECTED;
    			Log.d(TAG, "getConnectionStatus() returns WIFI_DISCONNECTED");
    			break;
    		}

    	}
    	return ret;
    }

	public TreeSet<Hotspot> updateNetworks() {
		Hotspot hs, currentHS;
		synchronized(wifiNetworks) {
			// The set is emptied before the enabled check, so a disabled radio yields an empty
			// set.
			wifiNetworks.clear();

	    	if(!wm.isWifiEnabled()) {
	    		return wifiNetworks;
	    	}
	    	
	    	// Access it now, so that we don't need to do it several times in the loop 
			List<WifiConfiguration> configuredNetworks = wm.getConfiguredNetworks();
			List<ScanResult> scanResults = wm.getScanResults();
			
			boolean addIt;
			for (ScanResult sr : scanResults) {
				currentHS = new Hotspot(sr, configuredNetworks, db);
				
				// TreeSet drops only entries that compareTo calls equal, so access points sharing
				// an SSID are filtered here by hand and the first scan result for each SSID is
				// kept.
				addIt = true;
				// Check if an SSID already exists in the set
				for (Iterator<Hotspot> it = wifiNetworks.iterator(); it.hasNext();) {
					hs = it.next();
					if (hs.SSID.equals(currentHS.SSID)) {
						addIt = false;
						break;
					}
		    	}
	
				// Logs every scan result, including skipped duplicates.
				Log.d(TAG, "Adding hotspot: " + currentHS);
		    	if (addIt) {
		    		wifiNetworks.add(currentHS);
		    	}
			}
		}
		return wifiNetworks;
	}
		
	public TreeSet<Hotspot> getNetworks() {
		return wifiNetworks;
	}
	
	/**
	 * Indexes into the compareTo ordering; out-of-range ids give null.
	 */
	public Hotspot getHotspot(int id) {
		Hotspot hs = null;
		try {
			hs = (Hotspot) wifiNetworks.toArray()[id];
		} catch (Exception e) {
			// do nothing
		}
		return hs; 
	}

	public Hotspot getHotspot(String ssid) {
		Hotspot hs = null;

		for (Iterator<Hotspot> it = wifiNetworks.iterator(); it.hasNext();) {
        	hs = it.next();
        	if (hs.SSID.equals(ssid)) {
        		return hs;
        	}
        }
		return null; 
	}

	/**
	 * Returns null on any exception, including download failures.
	 */
	public LordelorUser getUser(String username, String password) {
		LordelorUser user;
		
		try {
	    	Log.d(TAG, "Querying user " + username + " on Lordelor's server");
			user = new LordelorUser(getBalanceUrl(), username, password);
		} catch (Exception e) {
			Log.d(TAG, "Exception while trying to instantiate the LordelorUser " + username); 
			return null;
		}
		Log.d(TAG, "User status is: " + user.status);
		return user;
	}

	public boolean validateUser(String username, String password) {
		LordelorUser user = getUser(username, password);
		return user != null && user.isLordelorUser;
	}

	/**
	 * Returns null when the query fails, a fixed text for non-users, or the balance with a unit.
	 * Balance 12 with Metric seconds gives "12 time left", and any other metric gives "12 euros
	 * left".
	 */
	public String getBalance(String username, String password) {
		LordelorUser user = getUser(username, password);
		
		// Following are error conditions, which should be handled by the invoking function
		if (user == null) {
			return null;
		} else if (!user.isLordelorUser) {
			return "not a Lordelor user";
		}
		
		if (user.metric.equals("seconds")) {
			return user.balance + " time left";
		}
		return user.balance + " euros left";
	}
	
	public boolean isOnline() {
		boolean ret = false;
		
		// Requires Wi-Fi on and the supplicant in COMPLETED before probing; a failed probe counts
		// as offline.
		if (!isWifiEnabled() || getConnectionStatus() != State.WIFI_CONNECTED) {
			return false;
		}			
		// To make sure the ip is up, try to open a connection
		try {
			ret = UrlGetter.checkOnline();
		} catch (Exception e) {
	    	Log.d(TAG, "Exception while checking online status " + e);
		}
		return ret;
	}
	
    public boolean shouldUpdateSSIDList() {
    	return dbHelper.shouldUpdateSSIDList(db);
    }
    
    /**
     * Delegates to the helper with the SSID list URL and returns its result.
     */
    public int updateSSIDList() {
    	return dbHelper.updateSSIDList(db, getSSIDListUrl());
    }

	// A scan has finished, so the list of available networks can be read
	private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context c, Intent intent) {
	        // The contents should be already available, as this event is triggered
	        // when scan results are ready. The listener rebuilds the list last, so the hotspots it
	        // picks stay the ones in the list.
	        updateNetworks();
	    	fireEvent(State.WIFI_SCAN_FINISHED);
	        // Counts raw scan results, duplicate SSIDs included.
	        Log.d(TAG, "Scan results, found " + wm.getScanResults().size());
	    }
	};
	
	// One of the following happens:
	//	(a) Wifi is being disabled
	//	(b) Wifi is disabled
	//	(c) Wifi is being enabled
	//	(d) Wifi is enabled
	private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context c, Intent intent) {
	        
	    	// Gives -1 when the extra is missing; the disabling and disabled states fire no event.
	    	int extra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
	    	if (extra == WifiManager.WIFI_STATE_ENABLING) { // (c)
	    		fireEvent(State.WIFI_ENABLING);
	    	} else if (extra == WifiManager.WIFI_STATE_ENABLED) {  // (d)
	    		fireEvent(State.WIFI_ENABLED);
	    		// Every time Wi-Fi becomes enabled a scan starts, and its results come back
	    		// through scanReceiver.
	    		fireEvent(State.WIFI_SCAN_STARTED);
	    		wm.startScan(); 
	    	}	    		
	    }
	};
	
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context c, Intent intent) {
	        
	    	NetworkInfo extra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	    	// Fired in the following situations:
	    	// 1) Disconnected => ScanResults ready
	    	// 2) Doing authenticating
	    	// 3) Authenticated
	    	//
	    	Log.d(TAG, extra.toString());
	    	// NetworkInfo states other than these three, such as SUSPENDED or UNKNOWN, fire
	    	// nothing.
	    	switch (extra.getState()) {
	    	case DISCONNECTED: 
	    		fireEvent(State.WIFI_DISCONNECTED);
	    		break;
	    	case CONNECTING: 
	    		fireEvent(State.WIFI_CONNECTING);
	    		break;
	    	case CONNECTED: 
	    		fireEvent(State.WIFI_CONNECTED);
	    		break;	    		
	    	default: 
	    		break;
	    	}
	    }
	};
	
	/**
	 * Receives each State passed to fireEvent.
	 */
	public interface WifiListener {
		public void onWifiStateChanged(State state);
	}

}
