package com.lordelor.lordelor3g;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lordelor.utils.LordelorSQLiteHelper;

/**
 * Keeps one APN entry named NAME in the telephony carriers table. It also passes data-connection
 * state changes to a single listener as APNState values.
 */
public class APNManager extends PhoneStateListener {

	// the tag to use in debug messages from this class
	private static final String TAG = "APNManager";
	// the name of the APN in the APN tables in /data
	private static final String NAME = "Lordelor3G";
	// our mobile country code
	private static final String MCC = "295";
	// our mobile network code
	private static final String MNC = "05";
	// the numeric code combining our mobile country and network code
	private static final String NUMERIC = MCC + MNC;
	// an APN whose value ends with this suffix is disabled.
	private static final String SUFFIX = "lordelor";
	// the SQL search argument for the database. It's the above suffix with a %
	// in front. This finds every APN that ends with the suffix.
	private static final String DB_LIKE_SUFFIX = "%" + SUFFIX;

	private static final String USER_SUFFIX = "@provider.example";

	// the APN to create or modify if it exists
	private static final String APN = "mobilitypass.com";

	// the URI's to gain access to the APN tables in /data.
	static final Uri CONTENT_URI = Uri
			.parse("content://telephony/carriers");
	static final Uri CURRENT_URI = Uri
			.parse("content://telephony/carriers/current");
	static final Uri PREFERRED_APN_URI = Uri
			.parse("content://telephony/carriers/preferapn");

	// various keys and field names
	private static final String NAME_KEY = "name";
	private static final String MCC_KEY = "mcc";
	private static final String MNC_KEY = "mnc";
	private static final String APN_KEY = "apn";
	private static final String USER_KEY = "user";
	private static final String PASSWORD_KEY = "password";
	private static final String NUMERIC_KEY = "numeric";
	private static final String ID_KEY = "_id";
	private static final String PREFER_APN_ID_KEY = "apn_id";

	// our content resolver that has the power to read and write,
	private ContentResolver contentResolver;

	// the authentication username and password we use, these will be
	// compared with the APN's stored in the database.
	private String username;
	private String password;

	// a cache for our APN so we don't need to query the database over and over.
	private APNInfo lordelor_apn;
	private APNListener apnListener;

	static final int APN_STATE_ON = 1;
	static final int APN_STATE_OFF = 0;
	LordelorSQLiteHelper dbHelper;
	SQLiteDatabase db;

	public void setAPNListener(APNListener al) {
		apnListener = al;
	}

	public void fireEvent(APNState evt) {
		// With no listener set, events are dropped.
		if (apnListener != null) {
			Log.d(TAG, "Firing event " + evt);
			apnListener.onAPNStateChanged(evt);
		}
	}

	@Override
	public void onDataConnectionStateChanged(int state) {
		Log.d(TAG, "data state: " + state);
		// Any other state code is ignored and fires nothing.
		switch (state) {
		case TelephonyManager.DATA_DISCONNECTED:
			fireEvent(APNState.DATA_DISCONNECTED);
			break;
		case TelephonyManager.DATA_CONNECTING:
			fireEvent(APNState.DATA_CONNECTING);
			break;
		case TelephonyManager.DATA_CONNECTED:
			fireEvent(APNState.DATA_CONNECTED);
			break;
		case TelephonyManager.DATA_SUSPENDED:
			fireEvent(APNState.DATA_SUSPENDED);
			break;
		}
	}

	public interface APNListener {
		void onAPNStateChanged(APNState state);
	}

	public APNManager(Context context, String username, String password) {
		contentResolver = context.getContentResolver();
		this.username = username.contains("@") ? username : username
				+ USER_SUFFIX;
		this.password = password;

		APNInfo apn = getLordelorAPN();
		Log.d(TAG, "Created APNManager. APN: " + apn);
		// create it if it doesn't exist.
		if (apn == null || !apn.name.equals(NAME)) {
			Log.d(TAG,
					"No APN or no " + NAME + " APN found... create one");
			lordelor_apn = createAPN();
		} else {
			// cache it
			lordelor_apn = apn;
			// if the username and password don't match, update them
			if (!apn.user.equals(this.username)
					|| !apn.password.equals(this.password)) {
				Log.d(TAG, "Updating APN's username and/or password");
				updateAPN();
			}
		}
		// The database opens only after the APN step, so getAPN cannot be used until the
		// constructor returns.
		dbHelper = new LordelorSQLiteHelper(context);
		db = dbHelper.getWritableDatabase();
	}

	APNInfo getLordelorAPN() {
		Cursor c = null;
		try {
			c = contentResolver.query(PREFERRED_APN_URI, new String[] {
					ID_KEY, NAME_KEY, APN_KEY, USER_KEY, PASSWORD_KEY },
					NAME_KEY + "=?", new String[] { NAME }, null);
			// On an empty cursor, isAfterLast is true, so no match returns null.
			c.moveToFirst();
			if (c.isAfterLast()) {
				return null;
			} else {
				// The column indexes follow the projection order: id, name, apn, user, password.
				return new APNInfo(c.getLong(0), c.getString(1), c.getString(2),
						c.getString(3), c.getString(4));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * On or off is stored in the apn value itself: a trailing SUFFIX means disabled. For example,
	 * "mobilitypass.comtrustive" is enabled as "mobilitypass.com". The value is written only when
	 * the state really changes. The entry is always read back afterwards, so the cached copy and
	 * the returned state match storage.
	 */
	public boolean enableAPN(boolean state) {
		ContentValues cv = new ContentValues();
		if (state && lordelor_apn.apn.endsWith(SUFFIX)) {
			Log.d(TAG, "Enabling the APN");
			String newapn = lordelor_apn.apn.substring(0,
					lordelor_apn.apn.length() - SUFFIX.length());
			cv.put(APN_KEY, newapn);
			contentResolver.update(CONTENT_URI, cv, ID_KEY + "=?",
					new String[] { String.valueOf(lordelor_apn.id) });
		} else if (!state && !lordelor_apn.apn.endsWith(SUFFIX)) {
			Log.d(TAG, "Disabling the APN");
			String newapn = lordelor_apn.apn + SUFFIX;
			cv.put(APN_KEY, newapn);
			contentResolver.update(CONTENT_URI, cv, ID_KEY + "=?",
					new String[] { String.valueOf(lordelor_apn.id) });
		}
		lordelor_apn = getLordelorAPN();
		return getAPNState();
	}

	public APNInfo createAPN() {
		Log.d(TAG, "Creating an APN for " + username);
		ContentValues cv = new ContentValues();
		cv.put(NAME_KEY, NAME);
		// New entries start disabled because the value carries SUFFIX.
		cv.put(APN_KEY, APN + SUFFIX);
		cv.put(USER_KEY, username);
		cv.put(PASSWORD_KEY, password);
		cv.put(NUMERIC_KEY, NUMERIC);
		cv.put(MCC_KEY, MCC);
		cv.put(MNC_KEY, MNC);
		Uri res = contentResolver.insert(CONTENT_URI, cv);
		Log.d(TAG, "Created APN: " + res);
		Cursor c = null;
		long id = -1;
		try {
			// The id is taken from the last row of the whole table in id order, the row just
			// inserted. If the table is empty, it stays -1.
			c = contentResolver.query(CONTENT_URI, new String[] { ID_KEY },
					null, null, ID_KEY);
			c.moveToLast();
			if (!c.isAfterLast()) {
				id = c.getLong(0);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		// The same values are written to the current-APN URI. Then, with apn_id added, they are
		// written to the preferred-APN URI.
		contentResolver.insert(CURRENT_URI, cv);
		Log.d(TAG, "Set the current APN: " + id);
		cv.put(PREFER_APN_ID_KEY, id);
		contentResolver.insert(PREFERRED_APN_URI, cv);
		Log.d(TAG, "Updated preferred APN: " + id);
		return getLordelorAPN();
	}

	public void updateAPN() {
		ContentValues cv = new ContentValues();
		cv.put(USER_KEY, username);
		cv.put(PASSWORD_KEY, password);
		contentResolver.update(CONTENT_URI, cv, ID_KEY + "=?",
				new String[] { String.valueOf(lordelor_apn.id) });
	}

	public boolean getAPNState() {
		// True means enabled, that is, the cached value does not end with SUFFIX.
		return !lordelor_apn.apn.endsWith(SUFFIX);
	}

	/**
	 * The zone lookup uses the database opened in the constructor.
	 */
	public APN getAPN(String mccmnc, String desc) {
		return new APN(mccmnc, desc, db);
	}

	static final class APNInfo {
		final long id;
		final String name;
		final String apn;
		final String user;
		final String password;

		public APNInfo(long _id, String name, String apn, String user,
				String password) {
			this.id = _id;
			this.name = name;
			this.apn = apn;
			this.user = user;
			this.password = password;
		}

		@Override
		public String toString() {
			// the password is masked so it never ends up in the logs
			return super.toString() + " 'id': " + id + " 'name':" + name
					+ " 'apn':" + apn + " 'user':" + user + " 'password':"
					+ (password != null ? "***" : null);
		}
	}
}
