/*
 * Drives a roaming connection screen. It picks a mobile operator entry from the telephony data,
 * scans for Wi-Fi hotspots, and lets the user log in over 3G or a hotspot, log out, top up or view
 * access costs. Slow work runs in UtilityThreads, which report back through the handler using an
 * "action" integer in the message bundle. The handler and the connectivity receiver update
 * connectStatus, loggingStatus and isOnline, then redraw through updateUI. onResume creates the
 * receiver and the thread helper, and onPause removes both, so they exist only between those two
 * calls.
 */
package com.lordelor.easy2roam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lordelor.lordelor3g.APN;
import com.lordelor.lordelor3g.APNManager;
import com.lordelor.trustivewifi.Hotspot;
import com.lordelor.trustivewifi.State;
import com.lordelor.trustivewifi.LordelorWifi;
import com.lordelor.trustivewifi.WifiListAdapter;
import com.lordelor.utils.UtilityThreads;
import com.lordelor.utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements WifiListener so that LordelorWifi reports scan and connection events through
 * onWifiStateChanged.
 */
public class Easy2Roam extends Activity implements LordelorWifi.WifiListener {

	private static final String 	TAG = "Easy2Roam";

	/**
	 * The LOGGING_* values record which login or logout is in progress, and connectivityChanged
	 * switches on them to decide what a network change means.
	 */
	static final int 				NOT_LOGGING = 0;
	static final int 				LOGGING_OUT = 1;
	static final int 				LOGGING_3G = 2;
	static final int 				LOGGING_WIFI = 3;

	/**
	 * connectStatus values are derived from the NetworkInfo type in connectivityChanged, and
	 * checkOnline and updateUI branch on them.
	 */
	static final int 				DISCONNECTED = 0;
	static final int				CONNECTED_WIFI = 1;
	static final int				CONNECTED_3G = 2;

	/**
	 * Request code for the Splash activity, matched again in onActivityResult.
	 */
	static final int 				SPLASH = 0;

	/**
	 * Child indexes of the ViewFlipper, chosen by updateUI from isOnline.
	 */
	static final int 				VIEW_OFFLINE = 0;
	static final int 				VIEW_ONLINE = 1;

	/**
	 * Object variables
	 */
	public LordelorWifi 			tw;
	/**
	 * Replaced on every onCreate; all progress dialogs and toasts of this screen go through it.
	 */
	private static Utils			utils;
	/**
	 * Built in onResume with the current credentials and set to null in onPause, which is why
	 * checkOnline tests it before starting threads or redrawing.
	 */
	private static UtilityThreads	ut;
	WifiListAdapter					wla;
	APN 							apn;
	APNManager 						apnm;
	TelephonyManager				tm;

	/**
	 * Activity variables
	 */
	ViewFlipper vf;
	TextView	tMobileOperator, tFirstWifi, tOnlineStatus, tConnectedTo, tBalance;
	ImageView 	iOnlineLogo, iWarningZoneB;
	Button		bLogin3g, bLoginWifi, bLogout, bTopup, bMoreWifi;
	/**
	 * firstHotspot is the first network reported by tw and backs the Wi-Fi login button;
	 * connectedHotspot is refreshed from tw after each event; connectToHotspot is the target that
	 * doLoginWifi connects to.
	 */
	Hotspot		firstHotspot, connectedHotspot, connectToHotspot;

	/**
	 * Statuses
	 */
	int 	connectStatus = DISCONNECTED;	// Current connection status: DISCONNECTED, CONNECTED_WIFI or CONNECTED_3G
	boolean isOnline = false;				// Current online status
	int 	loggingStatus = NOT_LOGGING;	// Current logging status: NOT_LOGGING, LOGGING_3G, LOGGING_WIFI or LOGGING_OUT
	/**
	 * True while the scan started by onResume is pending, so that progress dialog stays open until
	 * the scan result decides whether an online check follows.
	 */
	boolean isFirstScan = false;


	/**
	 * Preferences variables
	 */
	String	Username;
	String	Password;
	boolean SaveLogs;
	/**
	 * True only when loadPrefs found both a non-empty username and a non-empty password.
	 */
	boolean prefsOK;

	/**
	 * Constants
	 */

	public static final String HOTSPOT_URL = "http://www.roaming.example/search";
	public static final String REGISTER_URL = "https://secure.roaming.example/promocode/mobile/";
	/**
	 * The ###user### and ###pass### markers are replaced with the stored credentials by the top-up
	 * click handler.
	 */
	public static final String TOPUP_URL = "https://secure.roaming.example/account/login.php?username=###user###&password=###pass###";
	public static final String SSID_URL = "https://secure.roaming.example/hotspotter/network/?version=2005-01-01T00:00:00&partner=Lordelor";
	public static final String BALANCE_URL = "https://secure.roaming.example/hotspotter/account/android/?username=###user###&password=###pass###";


	// OnClick listener
	private View.OnClickListener	onButtonClick = new View.OnClickListener() {
		// A single listener serves every button and compares the clicked view by identity; Logout
		// calls both logout paths, and each sets loggingStatus to LOGGING_OUT and starts its own
		// logout thread.
		public void onClick(View v) {
			if (v == bLogin3g)
				doLogin3g(true);
			else if (v == bLoginWifi)
				{connectToHotspot=firstHotspot;doLoginWifi(true);}
			else if (v == bLogout)
				{doLogin3g(false);doLoginWifi(false);}
			else if (v == bTopup)
			{
				// Without credentials the top-up button opens the Splash screen instead of
				// building the URL.
				if (prefsOK)
					Easy2Roam.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TOPUP_URL.replace("###user###", Username).replace("###pass###", Password))));
				else
				{
					Easy2Roam.this.startActivityForResult(new Intent(Easy2Roam.this, Splash.class), SPLASH);
				}
			}
			else if (v == bMoreWifi)
			{
				final WifiListAdapter wla = new WifiListAdapter(Easy2Roam.this);

				AlertDialog.Builder builder = new AlertDialog.Builder(Easy2Roam.this);
				builder.setTitle(R.string.choose_wifi);
				builder.setAdapter(wla, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// The clicked position indexes tw.wifiNetworks converted to an array, so
						// dialog rows are matched to that collection's iteration order.
						Hotspot selected = (Hotspot) tw.wifiNetworks.toArray()[item];
						Log.d(TAG, "selected: " + selected);
						connectToHotspot = selected;
						Easy2Roam.this.enableWifiConnection(true);
						Easy2Roam.this.doLoginWifi(true);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else if (v == iWarningZoneB)
				displayAccessCosts();
		}
	};

	/**
	 * Cancelling any progress dialog finishes the whole activity rather than only the pending
	 * step.
	 */
	private DialogInterface.OnCancelListener onProgressDialogCancel = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface d)
		{
			Log.d(TAG, "Progress dialog canceled");
			finish();
		}
	};

	/**
	 * Handle wifi state changed events
	 * @see LordelorWifi.WifiListener
	 */
	public void onWifiStateChanged(State  state)
	{
		Log.d(TAG, "Wifi state changed: " + state);

		// Only a finished scan refreshes the network list and firstHotspot; an empty list disables
		// the Wi-Fi buttons and shows the no-network text.
		if (state == State.WIFI_SCAN_FINISHED)
		{
			tw.updateNetworks();

			if (!tw.getNetworks().isEmpty())
			{
				firstHotspot = tw.getNetworks().first();
				enableWifiConnection(true);
			}
			else
				enableWifiConnection(false);


			if (isFirstScan)
			{
				isFirstScan = false;

				// On the first scan, an existing hotspot connection leads to an online check,
				// whose thread result later dismisses the dialog; otherwise the scan dialog is
				// closed here.
				if (tw.getConnectedHotspot() != null)
					checkOnline();
				else
					utils.dismissProgress();
			}
		}

		// Runs for every state change, not only for finished scans, so the connected hotspot shown
		// stays current.
		connectedHotspot = tw.getConnectedHotspot();

		updateUI();
	}

	/**
	 * Handle connectivity changed events
	 */
	public void connectivityChanged(NetworkInfo ni, NetworkInfo other_network)
	{
		Log.d(TAG, "Connectivity changed: " + ni);

		int type = ni.getType();

		// How the change is read depends on what the user started, and only the NOT_LOGGING case
		// copies any connection state straight from the broadcast.
		switch (loggingStatus)
		{
		case NOT_LOGGING:

			if (ni.isConnected())
				connectStatus = (ni.getType() == ConnectivityManager.TYPE_WIFI) ? CONNECTED_WIFI : CONNECTED_3G;
			else
				connectStatus = DISCONNECTED;

			// During the first scan the open dialog belongs to the scan, so it is left for
			// onWifiStateChanged to close.
			if (!isFirstScan)
				utils.dismissProgress();
			break;

		case LOGGING_WIFI:

			// Only a fully connected Wi-Fi network starts the login thread; other events leave
			// loggingStatus at LOGGING_WIFI.
			if (type == ConnectivityManager.TYPE_WIFI && ni.isConnected())
			{
				connectStatus = CONNECTED_WIFI;
				// Wifi login thread
				ut.startThread(UtilityThreads.LOGIN_WIFI);
			}

			break;

		case LOGGING_OUT:

			// Logout counts as done only once the network is neither connected nor connecting, but
			// the progress dialog is dismissed for every event.
			if (!ni.isConnectedOrConnecting())
			{
				connectStatus = DISCONNECTED;
				loggingStatus = NOT_LOGGING;
			}
			utils.dismissProgress();

			break;

		case LOGGING_3G:

			// When a non-Wi-Fi network connects, loggingStatus is cleared, so the check below runs
			// and its CONNECTED_3G branch dismisses the dialog and marks the screen online.
			if (type != ConnectivityManager.TYPE_WIFI && ni.isConnected())
			{
				connectStatus = CONNECTED_3G;
				loggingStatus = NOT_LOGGING;
			}

			break;
		}

		connectedHotspot = tw.getConnectedHotspot();
		// The online check is skipped while a Wi-Fi login on a Lordelor hotspot is pending,
		// because the LOGIN_WIFI handler checks afterwards. For example, LOGGING_WIFI with a
		// non-Lordelor hotspot still checks, but LOGGING_WIFI with no hotspot yet does not.
		if (loggingStatus != LOGGING_WIFI || (connectedHotspot != null && !connectedHotspot.isLordelor))
			checkOnline();
		updateUI();
	}

	/**
	 * Activity's onCreate
	 * Setup the main screen
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d(TAG, "Easy2Roam started");
		utils = new Utils(this);

        setContentView(R.layout.main);

        vf				= (ViewFlipper)		findViewById(R.id.view_flipper);
	 	tMobileOperator	= (TextView) 		findViewById(R.id.mobile_operator);
        tFirstWifi 		= (TextView) 		findViewById(R.id.first_wifi);
        iWarningZoneB	= (ImageView)		findViewById(R.id.warning_zone_b);
        iOnlineLogo		= (ImageView) 		findViewById(R.id.online_logo);
        bLogin3g		= (Button) 			findViewById(R.id.login_3g);
        bLoginWifi		= (Button) 			findViewById(R.id.login_wifi);
        bLogout			= (Button) 			findViewById(R.id.logout);
        bTopup			= (Button) 			findViewById(R.id.topup);
        bMoreWifi		= (Button) 			findViewById(R.id.more_wifi);
        tOnlineStatus 	= (TextView) 		findViewById(R.id.online_status);
        tConnectedTo 	= (TextView) 		findViewById(R.id.connected_to);
        tBalance		= (TextView) 		findViewById(R.id.balance);

        // All six views share onButtonClick.
        bLogin3g.setOnClickListener(onButtonClick);
        bLoginWifi.setOnClickListener(onButtonClick);
        bLogout.setOnClickListener(onButtonClick);
        bTopup.setOnClickListener(onButtonClick);
        bMoreWifi.setOnClickListener(onButtonClick);
        iWarningZoneB.setOnClickListener(onButtonClick);
	}

	/*
	 * This is executed after the credentials splash screen.
	 * If the splash screen returns result code 1 the application is closed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// RESULT_OK reloads the preferences, result code 1 closes the app, and other codes do
		// nothing; Android calls onResume after this, and that sets prefsOK again from loadPrefs.
		if (requestCode == SPLASH)
		{
			if (resultCode == RESULT_OK)
				loadPrefs();
			else if (resultCode == 1)
				finish();
		}
	}

	/**
	 * onResume is called when application is put in the foreground so make sure everything is up-to-date.
	 */
	public void onResume()
	{
		super.onResume();

		if (getIntent().getData() != null)
		{
			String data = getIntent().getDataString();
			Log.d(TAG, "Application launched with a URI: " + data);
			Pattern credentials = Pattern.compile("^trustive-3g://(\\w+):(\\w+)", Pattern.CASE_INSENSITIVE);
			Matcher m = credentials.matcher(data);
			if (m.find())
			{
				String user = m.group(1);
				String pass = m.group(2);
				Log.d(TAG, "Application launched with a lordelor-3g://username:password URI: username=" + user);
				saveCredentials(user, pass);
			}
		}

		/*
		 * Check whether data roaming is enabled
		 */
	    try {
	        // getInt without a default throws when the setting is absent, and the catch then
	        // finishes the activity; a value of 0 means roaming is off, so a dialog offers to open
	        // the phone settings.
	        int data_roaming = android.provider.Settings.Secure.getInt(getContentResolver(), android.provider.Settings.Secure.DATA_ROAMING);

	        Log.d(TAG, "Data roaming: " + data_roaming);

	        if (data_roaming == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.enable_data_roaming_title);
				String msg = getString(R.string.enable_data_roaming);
	            builder.setMessage(msg);
	            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				dialog.cancel();
	    				Intent intent = new Intent();
	    			    // Opens the phone app's settings screen by explicit package and class
	    			    // name.
	    			    intent.setClassName("com.android.phone", "com.android.phone.Settings");
	    			    intent.setAction("ACTION_MAIN");
	    			    Easy2Roam.this.startActivity(intent);
	    			}
	    		});
	            builder.create().show();
	        }

	    } catch (Exception e) {
	        e.printStackTrace(System.out);
	        this.finish();
	    }


		// register broadcast event
		connectivityReceiver = new ConnectivityReceiver();
		// Registered on each resume and unregistered in onPause, so the two calls stay paired.
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// Load preferences and return false if there are no credentials yet.
		prefsOK = loadPrefs();

		// Setup LordelorWifi object
		tw = LordelorWifi.getInstance(this);
		tw.setWifiListener(this);
		Log.d(TAG, "Registered WifiListener");

		// Setup MobileOperator
		apnm = new APNManager(this, Username, Password);
		tm =  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		Log.d(TAG, "Sim serial number: " + tm.getSimSerialNumber());
		// The operator entry is looked up from the MCC+MNC string and the operator name.
		apn = apnm.getAPN(tm.getNetworkOperator(), tm.getNetworkOperatorName());
		Log.d(TAG, "Network Operator: " + apn.mccmnc + " " + apn.name + " isZoneA: " + apn.isZoneA);

		// The 3G button is enabled only with a ready SIM and an operator entry flagged isLordelor.
		enableMobileConnection(tm.getSimState() == TelephonyManager.SIM_STATE_READY && apn.isLordelor);

		// Start utility Threads
		ut = new UtilityThreads(handler, tw, apnm, Username, Password);

		updateUI();

		// With Wi-Fi on and networks already known, the first one is shown at once; otherwise
		// Wi-Fi is switched on and a scan starts, and its result closes the progress dialog in
		// onWifiStateChanged.
		if (tw.isWifiEnabled() && !tw.getNetworks().isEmpty())
		{
			firstHotspot = tw.getNetworks().first();
			Log.d(TAG, "First wifi network: " + firstHotspot);
			enableWifiConnection(true);
		}
		else
		{
			isFirstScan = true;
			tw.setWifiEnabled(true);
			tw.startScan();
			utils.displayProgress(R.string.looking_for_networks, onProgressDialogCancel);
		}

        // A non-forced update, which updateSSIDList runs only if a connection is already recorded
        // at this point.
        updateSSIDList(false);

        // Balance thread
        ut.startThread(UtilityThreads.CHECK_BALANCE);
	}

	/**
	 * Following the UI paradigm, onPause should free resources.
	 * If the application is finishing and log saving is enabled,
	 * the logs are pulled from the phone.
	 */
	public void onPause()
	{
		super.onPause();

		unregisterReceiver(connectivityReceiver);

		if (ut != null)
		{
			// Stops the helper threads and drops ut, so calls guarded by ut checks do nothing
			// while paused.
			ut.interruptAll();
			ut = null;
		}

		if (isFinishing())
		{
			Log.d(TAG, "Application is finishing");

			if (SaveLogs)
			{
				// The log file name comes from the current date and time in yyyyMMdd_HHmmss form.
				String now = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				try {
					Log.d(TAG, "saving logs");
					// logcat -d dumps the buffer and exits; *:S silences every other tag, while
					// the listed tags are kept at verbose level and AndroidRuntime at error level.
					Runtime.getRuntime()
					.exec("logcat -v time -d -f " + Environment.getExternalStorageDirectory().getAbsolutePath()
							+ "/easy2roam_" + now + ".txt AndroidRuntime:E Easy2Roam:V ConnectivityReceiver:V WISPAccessGatewayParam:V LordelorWISPr:V LordelorUrlGetter:V APNManager:V LordelorWifi:V WifiListAdapter:V LordelorUser:V Utils:V UtilityThreads:V System.out:V *:S");
				} catch (IOException e) {
					Log.d(TAG, "JAVA IO EXCEPTION while saving logs: " + e);
				}
			}
			// Ends the process, so the static utils, ut and connectivityReceiver are discarded
			// with it.
			System.exit(0);
		}
	}

	/**
	 * Set menu options
	 * @param menu
	 * @return
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Disable the update item while the SSID update thread runs
		menu.findItem(R.id.menu_update).setEnabled(!ut.isAlive(UtilityThreads.UPDATE));
		return true;
	}

	/**
	 * What to do in case of option items selected.
	 * @param item
	 * @return
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Returning false for unknown items leaves them to the platform's default handling.
	    switch (item.getItemId())
	    {
	    	case R.id.menu_access_costs:
	    		displayAccessCosts();
	    		break;
	    	case R.id.menu_find_hotspots:
	    		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HOTSPOT_URL)));
	    		break;
	        case R.id.menu_update:
	        	updateSSIDList(true);
	        	break;
	        case R.id.menu_manage_networks:
	        	startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
	        	break;
	        case R.id.menu_settings:
	        	startActivity(new Intent(this, Settings.class));
	        	break;
	        default:
	        	return false;
	    }
		return true;
	}

	/**
	 * Handle the 3G button clicks
	 * @param login
	 */
	 public void doLogin3g(boolean login)
	 {
		 Log.d(TAG, "doLogin3g(" + login + ")");

		 // A login without credentials opens the Splash screen, while a logout goes ahead whether
		 // or not credentials are present.
		 if (!prefsOK && login)
		 {
			 Log.d(TAG, "No credentials, open the Splash screen");
			startActivityForResult(new Intent(this, Splash.class), SPLASH);
		 }
		 else
		 {
			 // Set before the thread starts so that connectivity broadcasts caused by its work
			 // fall into the matching case of connectivityChanged.
			 loggingStatus = login ? LOGGING_3G : LOGGING_OUT;

			 utils.displayProgress((login) ? R.string.loggingin : R.string.loggingout, onProgressDialogCancel);
			 // 3G login / logout thread
			 ut.startThread(login ? UtilityThreads.LOGIN_3G : UtilityThreads.LOGOUT_3G);
		 }
	 }


	 /**
	  * Handle the Wifi button clicks
	  * @param login
	  */
	 public void doLoginWifi(boolean login)
	 {
		 Log.d(TAG, "doLoginWifi(" + login + ")");

		 // Logout needs no target. Login needs connectToHotspot and does nothing when it is null.
		 if (!login)
		 {
			 utils.displayProgress(R.string.loggingout, onProgressDialogCancel);
			 loggingStatus = LOGGING_OUT;
			 // Wifi logout thread
			 ut.startThread(UtilityThreads.LOGOUT_WIFI);
		 }
		 else if (connectToHotspot != null)
		 {
			 // A network the device has no configuration for cannot be joined here, so the system
			 // Wi-Fi picker is opened instead.
			 if (tw.canConnect(connectToHotspot))
			 {
				 if (tw.connect(connectToHotspot))
				 {
					 Log.d(TAG, "Connected to " + connectToHotspot);
					 utils.displayProgress(R.string.loggingin, onProgressDialogCancel);

					 // For a non-Lordelor hotspot loggingStatus stays NOT_LOGGING, and the connect
					 // broadcast then dismisses the dialog and triggers an online check.
					 if (connectToHotspot.isLordelor)
					 {
						if (!prefsOK)
						{
							Log.d(TAG, "No credentials, open the Splash screen");
							startActivityForResult(new Intent(this, Splash.class), SPLASH);
						}
						else
							loggingStatus = LOGGING_WIFI;
					 }
				 }
				 else
				 {
					 loggingStatus = NOT_LOGGING;
					 utils.dismissProgress();
					 utils.displayToast(R.string.could_not_connect);
				 }
			 }
			 else
			 {
				 Log.d(TAG, "Network isn't configured yet");
				 utils.dismissProgress();
				 loggingStatus = NOT_LOGGING;
				 utils.displayToast(R.string.unknown_network);
				 startActivity(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK));
			 }
		 }
	 }

	 private boolean loadPrefs()
	 {
		SharedPreferences 	settings	=  android.preference.PreferenceManager.getDefaultSharedPreferences(this);

		Username = settings.getString("username", "");
		Password = settings.getString("password", "");
		SaveLogs = settings.getBoolean("savelogs", false);

		// Missing keys read as "", so the result is true only when both credentials are non-empty.
		return !(Username.length() == 0 || Password.length() == 0);
	 }

	 private void saveCredentials (String user, String pass) {

		 SharedPreferences settings = android.preference.PreferenceManager.getDefaultSharedPreferences(this);

		 // Two separate edits, each written synchronously by its own commit.
		 settings.edit().putString("username", user).commit();
		 settings.edit().putString("password", pass).commit();
	 }

	 /**
	  * Start an SSID list update when connected; force skips the update check.
	  * @param force
	  */
	 public void updateSSIDList(boolean force)
	 {
		 Log.d(TAG, "updateSSIDList(" + force + ")");

		 // A forced update runs on either connection type. An unforced one runs only on Wi-Fi and
		 // only when tw.shouldUpdateSSIDList agrees; for example, CONNECTED_3G with force false is
		 // skipped.
		 if ((connectStatus == CONNECTED_3G || connectStatus == CONNECTED_WIFI) && ((tw.shouldUpdateSSIDList() && connectStatus != CONNECTED_3G) || force))
		 {
			 utils.displayToast(R.string.updating_ssid);
			 // SSID update thread
			 ut.startThread(UtilityThreads.UPDATE);
		 }
	 }

	 // Main handler
	 final Handler handler = new Handler() {
		// Built as a field during activity construction on the main thread, so handleMessage runs
		// there; the "action" value matches the UtilityThreads constants.
		public void handleMessage(Message msg) {
			boolean success;
			switch (msg.getData().getInt("action"))
			{
				case UtilityThreads.CHECK_ONLINE: // online check

					isOnline = msg.getData().getBoolean("isOnline");

					utils.dismissProgress();
					updateUI();
					Log.d(TAG, "Handling online check thread. onlineStatus: " + isOnline);

					break;

				case UtilityThreads.LOGOUT_WIFI: // Wifi logout

					success = msg.getData().getBoolean("isLoggedOut");

					// Whatever the result, the logout ends the logging state and re-checks online
					// status.
					loggingStatus = NOT_LOGGING;
					checkOnline();

					Log.d(TAG, "Finished handling logout Wifi thread. success: " + success);

					break;

				case UtilityThreads.LOGIN_WIFI: // Wifi login

					success = msg.getData().getBoolean("isLoggedIn");
					// checkOnline runs while loggingStatus is still LOGGING_WIFI, which takes the
					// same branch there as NOT_LOGGING because only LOGGING_3G is excluded.
					checkOnline();
					loggingStatus = NOT_LOGGING;

					Log.d(TAG, "Finished handling login Wifi thread. success: " + success);

					break;

				case UtilityThreads.LOGOUT_3G: // 3G logout

					// Only logged here; the state change comes from the LOGGING_OUT case of
					// connectivityChanged.
					success = msg.getData().getBoolean("isLoggedOut");

					Log.d(TAG, "Finished handling logout 3G thread. success: " + success);

					break;

				case UtilityThreads.LOGIN_3G: // 3G login

					success = msg.getData().getBoolean("isLoggedIn");
					// Success needs nothing here because the LOGGING_3G case of
					// connectivityChanged finishes the login; only a failure resets the state and
					// closes the dialog.
					if (!success)
					{
						utils.displayToast(R.string.error_occured);
						utils.dismissProgress();
						loggingStatus = NOT_LOGGING;
					}

					Log.d(TAG, "Finished handling login 3G thread. success: " + success);

					break;

				case UtilityThreads.UPDATE: // SSID update

					int count = msg.getData().getInt("count");

					Log.d(TAG, "Handling ssid update thread. count: " + count);

					// At least one entry counts as success, and the list adapter field is
					// refreshed when it has been set.
					if (count >= 1)
					{
						utils.displayToast(R.string.updating_ssid_done);
						if (wla != null)
						wla.refresh();
					}
					else
						utils.displayToast(R.string.updating_ssid_failed);

					break;

				case UtilityThreads.CHECK_BALANCE: // balance

					String balance = msg.getData().getString("balance");
					// A null balance leaves the view as it was. The top-up button is only ever
					// made visible here, never hidden, and it stays as it is for the three listed
					// texts, such as " euros left" with nothing before it.
					if (balance != null)
					{
						tBalance.setText(balance);
						tBalance.setVisibility(View.VISIBLE);
						if (!(balance.equals("not a Lordelor user") || balance.equals(" time left") || balance.equals(" euros left")))
							bTopup.setVisibility(View.VISIBLE);
					}
					break;

				default:

					break;
			}
		}
	 };


	 // Connectivity changed broadcast receiver
	 private  static ConnectivityReceiver connectivityReceiver;
	 /**
	  * A non-static inner class, so onReceive can call connectivityChanged on the enclosing
	  * activity.
	  */
	 public class ConnectivityReceiver extends BroadcastReceiver
	 {
		private static final String  TAG = "ConnectivityReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d(TAG, "intent: " + intent);
			Log.d(TAG, "EXTRA_EXTRA_INFO: " + intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO));
			Log.d(TAG, "EXTRA_IS_FAILOVER: " + intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false));
			Log.d(TAG, "EXTRA_NETWORK_INFO: " + intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO));
			Log.d(TAG, "EXTRA_NO_CONNECTIVITY: " + intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
			Log.d(TAG, "EXTRA_OTHER_NETWORK_INFO: " + intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO));
			Log.d(TAG, "EXTRA_REASON: " + intent.getStringExtra(ConnectivityManager.EXTRA_REASON));

			connectivityChanged(
					(NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO),
					(NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO)
			);
		}
	 };

	 /**
	  * Check if we have reach Lordelor Online or not.
	  */
	 public void checkOnline()
	 {
		 Log.d(TAG, "checkOnline: connectStatus = " + connectStatus + " ** loggingStatus = "+ loggingStatus + " ** isOnline = " + isOnline);

		 // On Wi-Fi a thread probes reachability unless a 3G login is pending; 3G counts as online
		 // without a probe; any other state counts as offline.
		 if (connectStatus == CONNECTED_WIFI && loggingStatus != LOGGING_3G)
		 {
			 utils.displayProgress(R.string.checking_online, onProgressDialogCancel);

			 if (ut != null)
				 ut.startThread(UtilityThreads.CHECK_ONLINE);
			 
		 }
		 else if (connectStatus == CONNECTED_3G)
		 {
			 utils.dismissProgress();
			 isOnline = true;
			 // The redraw runs only while ut is set, that is, between onResume and onPause.
			 if (ut != null)
				updateUI();
		 }
		 else
		 {
			isOnline = false;
			 if (ut != null)
				updateUI();
		 }

		 // Balance thread
		 if (ut != null)
			 ut.startThread(UtilityThreads.CHECK_BALANCE);
	 }

	 /**
	  * Redraws from isOnline, connectStatus, connectedHotspot and apn; the online logo's image is
	  * chosen by the connection branch.
	  */
	 public void updateUI()
	 {
		 // Update online status
		 if (isOnline)
		 {
			tOnlineStatus.setText(R.string.online);
			iOnlineLogo.setVisibility(View.VISIBLE);
			vf.setDisplayedChild(VIEW_ONLINE);
		 }
		 else
		 {
			 tOnlineStatus.setText(R.string.offline);
			 iOnlineLogo.setVisibility(View.GONE);
			 vf.setDisplayedChild(VIEW_OFFLINE);
		 }

		 // Update connection status
		 if (connectStatus == DISCONNECTED)
		 {
			 tConnectedTo.setText(R.string.not_connected);
			 tConnectedTo.setTextColor(getResources().getColor(R.color.grey));
			 iWarningZoneB.setVisibility(View.INVISIBLE);
		 }
		 else if (connectStatus == CONNECTED_3G)
		 {
			 tConnectedTo.setText(getString(R.string.connected_to) + " " + apn.name);
			 tConnectedTo.setTextColor(getResources().getColor(apn.isZoneA ? R.color.blue : R.color.red));
			 iOnlineLogo.setImageResource(R.drawable.icon_3g);
			 // The zone warning icon is shown only for a 3G operator outside zone A and is hidden
			 // in the other two branches.
			 if (!apn.isZoneA)
				 iWarningZoneB.setVisibility(View.VISIBLE);
		 }
		 else
		 {
			 if (connectedHotspot != null)
			 {
				 tConnectedTo.setText(getString(R.string.connected_to) + " " + connectedHotspot.SSID);
				 tConnectedTo.setTextColor(getResources().getColor(connectedHotspot.isLordelor ? R.color.lordelor : R.color.white));
				 iOnlineLogo.setImageResource(R.drawable.icon_wifi);
			 }

			 iWarningZoneB.setVisibility(View.INVISIBLE);
		 }
	 }

	 /**
	  * When enabling, firstHotspot is read, so callers assign it before calling with true.
	  */
	 public void enableWifiConnection(boolean enable)
	 {
		 bLoginWifi.setEnabled(enable);
		 bMoreWifi.setEnabled(enable);

		 if (enable)
		 {
			tFirstWifi.setText(firstHotspot.SSID);
			tFirstWifi.setTextColor((firstHotspot != null && firstHotspot.isLordelor) ? getResources().getColor(R.color.lordelor) : getResources().getColor(R.color.black));
		}
		 else
		{
			tFirstWifi.setText(R.string.no_network);
			tFirstWifi.setTextColor(getResources().getColor(R.color.black));
		}
	 }

	 /**
	  * The operator name is shown blue for zone A and red otherwise, and black "no network" text
	  * when disabled.
	  */
	 public void enableMobileConnection(boolean enable)
	 {
		 bLogin3g.setEnabled(enable);
		 if (enable)
		 {
			 tMobileOperator.setText(apn.name);
			 tMobileOperator.setTextColor(getResources().getColor((apn.isZoneA) ? R.color.blue : R.color.red));
		 }
		 else
		 {
			 tMobileOperator.setText(R.string.no_network);
			 tMobileOperator.setTextColor(getResources().getColor(R.color.black));
		 }
	 }

	 public void displayAccessCosts()
	 {
		// The message joins the Wi-Fi, zone A, zone B and session cost strings with newlines.
		AlertDialog.Builder	builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.access_costs);
		String msg = getString(R.string.access_costs_wifi) + "\n" +
		getString(R.string.access_costs_3g_zone_a) + "\n" +
		getString(R.string.access_costs_3g_zone_b) + "\n" +
		getString(R.string.access_costs_session);
		builder.setMessage(msg);
		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
