/*
 * Turns one Wi-Fi scan result into a list entry and ranks entries against each other. The
 * constructor copies the SSID, BSSID and dBm level and buckets the level. It marks the network
 * open when its capabilities hold only [ESS], and for open networks it looks the SSID up in the
 * network table to set isLordelor and the login prefix and suffix. It then matches the SSID
 * against the configured networks to get a network id. compareTo ranks isLordelor entries first,
 * then configured, then open, then stronger signal, then SSID.
 */
package com.lordelor.trustivewifi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

public class Hotspot implements Comparable<Hotspot> {
	public int level;
	public int dBmLevel;
	public String SSID;
	public String BSSID;
	public int imageId ;
	public int networkId;
	public boolean isOpen;
	public boolean isConfigured;
	public boolean isLordelor;
	public String prefix, suffix;

	public Hotspot(ScanResult sr, List<WifiConfiguration> configured, SQLiteDatabase db) {
		this.SSID = sr.SSID;
		this.BSSID = sr.BSSID;
		this.dBmLevel = sr.level;
		// Buckets the dBm reading into 5 levels, from 0 (weakest) to 4.
		this.level = WifiManager.calculateSignalLevel(sr.level, 5);
		// Open when nothing but the infrastructure tag is reported
		this.isOpen = sr.capabilities.replace("[ESS]", "").equals("");
		this.isLordelor = false;
		this.isConfigured = false;
		// -1 stands for no configured network; setNetworkId and the loop below replace it.
		this.networkId = -1;
		this.prefix = null;
		this.suffix = null;

		if (this.isOpen) {
			String[] args = new String [] {SSID, "2341"};
			Cursor c = null;
			String query = "SELECT * FROM network WHERE ssid LIKE ? AND status='active' AND id != ? LIMIT 1";
			try {
				c = db.rawQuery(query, args);
				// Because of LIMIT 1, only the first matching row supplies prefix and suffix.
				if (c.getCount() > 0) {
					this.isLordelor = true;
					c.moveToFirst();
					this.prefix = c.getString(c.getColumnIndex("prefix"));
					this.suffix = c.getString(c.getColumnIndex("suffix"));
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}

		for (WifiConfiguration wc : configured) {
			// Configured SSIDs are stored in quotes, so "Cafe" with its quotes becomes Cafe and
			// can be compared with the bare scan SSID; the first match wins.
			String ssid = wc.SSID.replaceAll("\"", "");
			if (sr.SSID.equals(ssid)) {
				this.isConfigured = true;
				this.networkId = wc.networkId;
				break;
			}
		}
	}

	/**
	 * Negative ids, such as the -1 that addNetwork returns on failure, are ignored, so the entry
	 * stays unconfigured.
	 */
	public void setNetworkId(int networkId) {
		if (networkId >= 0) {
			this.networkId = networkId;
			this.isConfigured = true;
		}
	}

	/*
	 * Compare 2 results, and return a negative number (-1, -2, ...) if this is better, a positive number 
	 * (+1, +2, ...) if other is better
	 */
	@Override
	public int compareTo(Hotspot hs) {
		// Lordelor as first ones
		if(this.isLordelor && !hs.isLordelor)
			return -1;
		else if (!this.isLordelor && hs.isLordelor)			
			return 1;
		else if (this.isLordelor == hs.isLordelor) {
			// 2) configured hotspots as second
			if(this.isConfigured && !hs.isConfigured)
				return -1;
			else if (!this.isConfigured && hs.isConfigured)
				return 1;
			// 3) open hotspots as third
			else if (this.isConfigured == hs.isConfigured) {
				if(this.isOpen && !hs.isOpen)
					return -1;
				else if (!this.isOpen && hs.isOpen)
					return 1;
			}
		}
		// Finally, order by signal level, then by SSID so that no network is dropped as equal
		int bySignal = WifiManager.compareSignalLevel(hs.dBmLevel, this.dBmLevel);
		// compareSignalLevel(hs, this) is positive when hs is stronger, so stronger entries sort
		// first: this at -70 dBm against hs at -50 dBm gives a positive result.
		return (bySignal != 0) ? bySignal : this.SSID.compareTo(hs.SSID);
	}

	/**
	 * Takes a Hotspot, so it overloads rather than overrides Object.equals, and collections keep
	 * using identity.
	 */
	public boolean equals(Hotspot hs) {
		return this.SSID.equals(hs.SSID);
	}

	@Override
	public String toString () {
		return this.getClass().getName() + "@" + Integer.toHexString(hashCode()) 
				+ " BSSID:" + BSSID 
				+ " SSID:" + SSID 
				+ " dBmLevel:" + dBmLevel
				+ " level:" + level 
				+ " isOpen:" + isOpen
				+ " isLordelor:" + isLordelor
				+ " isConfigured:" + isConfigured
				+ " networkId:" + networkId
				;
	}
}
