/*
 * Stand-in for the phone's telephony provider (content://telephony), the APN table that
 * APNManager reads and writes. Backed by an in-memory SQLite database; it answers only what the
 * app calls: insert and query on carriers, update of carriers, insert on carriers/current, and
 * insert and query on carriers/preferapn.
 */
package com.lordelor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class TelephonyProvider extends ContentProvider {
	public static final Uri CARRIERS = Uri.parse("content://telephony/carriers");

	private SQLiteDatabase db;
	private long preferredId = -1;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, numeric TEXT,"
				+ " mcc TEXT, mnc TEXT, apn TEXT, user TEXT, password TEXT, current INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.getPath().equals("/carriers/preferapn")) {
			String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
			args[0] = String.valueOf(preferredId);
			if (selectionArgs != null)
				System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			selection = "_id=?" + (selection == null ? "" : " AND (" + selection + ")");
			return db.query("carriers", projection, selection, args, null, null, sortOrder);
		}
		return db.query("carriers", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String path = uri.getPath();
		if (path.equals("/carriers/current")) {
			ContentValues current = new ContentValues();
			current.put("current", 1);
			db.update("carriers", current, "numeric=?", new String[] { values.getAsString("numeric") });
			return uri;
		}
		if (path.equals("/carriers/preferapn")) {
			preferredId = values.getAsLong("apn_id");
			getContext().getContentResolver().notifyChange(CARRIERS, null);
			return uri;
		}
		return ContentUris.withAppendedId(uri, db.insert("carriers", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update("carriers", values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(CARRIERS, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
