package com.lordelor.trustivewifi;

public enum State {
	WIFI_DISABLED,		// Wifi is turned off
	WIFI_ENABLED,		// Wifi is turned on
	WIFI_ENABLING,		// Wifi is being turned on
	WIFI_CONNECTED,		// Wifi is connected (although internet may not be accessible)
	WIFI_CONNECTING, 	// Wifi is connected negociation
	WIFI_DISCONNECTED, 	// Wifi is enabled but disconnected
	WIFI_DISCONNECTING,
	WIFI_SCAN_STARTED,	// A scan has started
	WIFI_SCAN_FINISHED,	// Scan has finished
	WIFI_ONLINE,		// A full connection is established (including global URL)
	WIFI_OFFLINE,		// Connected to a wireless router, but no external internet connection
	WIFI_SCANNING,		// Scanning is going on
	WIFI_LOGGEDIN,
	WIFI_LOGGEDOUT,
	;
}
