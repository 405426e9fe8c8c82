/*
 * Data connection states that APNManager passes from telephony callbacks to its listener.
 */
package com.lordelor.lordelor3g;

public enum APNState {
	DATA_CONNECTED, DATA_CONNECTING, DATA_DISCONNECTED, DATA_SUSPENDED
}
