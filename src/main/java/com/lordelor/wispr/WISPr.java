package com.lordelor.wispr;

import android.util.Log;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Here is where the logic actually happens
 */

// I guess we will have to provide support for normal and secure
// transactions
// Should we implement support for "goto the Internet" command?

public class WISPr {
	// Constants
	// Response Codes
	public static final int NO_ERROR = 0;
	public static final int LOGIN_SUCCEEDED = 50;
	public static final int LOGIN_FAILED = 100;
	public static final int REDIRECT = 100;
	public static final int RADIUS_SERVER_ERROR = 102;
	public static final int NETWORK_ADMIN_ERROR = 105;
	public static final int PROXY = 110;
	public static final int LOGOFF_SUCCEEDED = 150;

	// Message Types
	public static final int ACCESS_GATEWAY_ERROR = 255;
	public static final int AUTHENTICATION = 120;
	public static final int LOGOFF = 130;
	public static final int AUTHENTICATION_POLL = 140;
	public static final int ABORTLOGIN = 150;
	public static final int PROXY_DETECTION = 200;
	public static final int AUTH_PENDING = 201;
	public static final int LOGIN_ABORTED = 151;

	public static final String WISPR_MSG_ROOT_TAG = "WISPAccessGatewayParam";

	private static final String TAG = "LordelorWISPr";
	static String username;
	static String password;
	static String logoffUrl;

	public static void init(String username, String password) {
		Log.d(TAG, "Initialized WISPr with username=" + username);
		WISPr.username = username;
		WISPr.password = password;
	}

	/**
	 * Logs into the wireless hotspot with the username and password initialized
	 * by calling {@link #init(String, String)}
	 * 
	 * @return the logoff url of this session or null if login failed
	 */
	public static String login() {
		Log.d(TAG, "login(" + username + ")");
		if (automata(getWISPrMessage("http://www.google.com"))) {
			Log.d(TAG, "Login successful, returning the logoff url: "
					+ logoffUrl);
			return logoffUrl;
		}
		Log.d(TAG, "Login failed, returning null");
		return null;
	}

	/**
	 * Logs out of the wireless hotspot with given logoff url retrieved from a
	 * previous login by calling {@link #login()}
	 * 
	 * @param logoffUrl
	 * @return true if logoff was successful or false if not (e.g: error or
	 *         empty logoff url)
	 */
	public static boolean logout(String logoffUrl) {
		if ((logoffUrl != null) && !logoffUrl.equals("")) {
			Log.d(TAG, "logout(" + logoffUrl + ")");
			return automata(getWISPrMessage(logoffUrl));
		}
		Log.d(TAG, "Tried to logout but LogoffURL is empty");
		return false;
	}

	/**
	 * 
	 * @param wm
	 *            WISPr Message
	 * 
	 * @TODO implement NONE_XXX tag stuff
	 */
	private static boolean automata(WISPrMessage wm) {
		if ((wm == null) || wm.equals("")) {
			Log.d(TAG, "Automata returned false: empty WISPrMessage");
			return false;
		}
		if (!wm.params.containsKey("MessageType")) {
			Log.d(TAG, "Automata returned false: empty MessageType");
			return false;
		}
		String tempMsgType = wm.params.get("MessageType");
		int msgType = Integer.decode(tempMsgType).intValue();
		String tempCode = wm.params.get("ResponseCode");
		if (!wm.params.containsKey("ResponseCode")) {
			Log.d(TAG, "Automata returned false: empty ResponseCode");
			return false;
		}
		int responseCode = Integer.decode(tempCode).intValue();
		Log.d(TAG, "Automata entered, MessageType=" + wm.type
				+ " ResponseCode=" + responseCode);
		boolean toreturn = false;
		String nextUrl = null;
		if (wm.params.containsKey("LoginURL")) {
			nextUrl = wm.params.get("LoginURL");
			Log.d(TAG, "login url: " + nextUrl);
		}
		if (wm.params.containsKey("LogoffURL")) {
			logoffUrl = wm.params.get("LogoffURL");
			Log.d(TAG, "logoff url: " + logoffUrl);
		}
		if (wm.params.containsKey("LoginResultsURL")) {
			nextUrl = wm.params.get("LoginResultsURL");
			Log.d(TAG, "login results url: " + nextUrl);
		}
		if (wm.params.containsKey("NextURL")) {
			nextUrl = wm.params.get("NextURL");
			Log.d(TAG, "next url: " + nextUrl);
		}

		if (wm.params.containsKey("Delay")) {
			String delayString = wm.params.get("Delay");
			int delaySeconds = Integer.decode(delayString);
			Log.d(TAG, "delay: sleeping for " + delaySeconds + " seconds");
			long delayMilliSeconds = delaySeconds * 1000;
			try {
				Thread.sleep(delayMilliSeconds);
			} catch (InterruptedException e) {
			}
		}
		switch (responseCode) {
		case LOGIN_SUCCEEDED:
			toreturn = true;
			break;
		case LOGIN_FAILED:
			toreturn = false;
			break;
		case AUTH_PENDING:
			toreturn = automata(getWISPrMessage(nextUrl));
			break;
		case PROXY_DETECTION:
			toreturn = automata(getWISPrMessage(nextUrl));
			break;
		case NO_ERROR:
			// We've got the Login URL now try posting it
			WISPrMessage wmPost = getLoginWISPrMessage(nextUrl,
					username, password);
			// and re run the automata passing the return
			// message from the POST
			toreturn = automata(wmPost);
			break;
		case LOGOFF_SUCCEEDED:
			toreturn = true;
			break;
		}
		Log.d(TAG, "Automata returns: " + toreturn);
		return toreturn;
	}

	private static WISPrMessage getWISPrMessage(String url) {
		WISPrMessage wm = null;
		try {
			wm = WISPrMessage.initFromUrl(url);
		} catch (SocketException e) {
			// try again once after a socket error
			try {
				wm = WISPrMessage.initFromUrl(url);
			} catch (Exception err) {
				Log.d(TAG, "Error (second chance) while retrieving the url "
						+ url + ": " + err);
				err.printStackTrace(System.out);
				return null;
			}
		} catch (Exception e) {
			Log.d(TAG, "Error while retrieving the url " + url + ": " + e);
			e.printStackTrace(System.out);
			return null;
		}
		if ((wm == null) || (wm.type == null)) {
			Log.d(TAG, "Error: no WISPr xml found on this page");
			return null;
		} else {
			Log.d(TAG, "WISPr message found: " + wm);
		}
		return wm;
	}

	private static WISPrMessage getLoginWISPrMessage(String url,
			String username, String password) {
		WISPrMessage wm = null;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// more params can be added here if there's a use for it
		params.add(new BasicNameValuePair("UserName", username));
		params.add(new BasicNameValuePair("Password", password));
		try {
			wm = WISPrMessage.initFromPostUrl(url, params);
		} catch (Exception e) {
			Log.d(TAG, "Error while retrieving the posted url " + url
					+ ": " + e);
			e.printStackTrace(System.out);
			return null;
		}
		if ((wm == null) || (wm.type == null)) {
			Log.d(TAG, "Error: no xml found on this page");
			return null;
		} else {
			Log.d(TAG, "WISPr message found: " + wm);
		}
		return wm;
	}
}
