/*
 * Owns networks.db: a network table seeded from LordelorSSIDList, whose insert timestamps drive a
 * once-a-day refresh check, and a one-row wispr table holding the last WISPr logoff URL. onCreate
 * creates only missing tables, and resetDatabase relies on that to rebuild the network table while
 * the wispr row survives.
 */
package com.lordelor.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lordelor.trustivewifi.LordelorSSIDList;

public class LordelorSQLiteHelper extends SQLiteOpenHelper {
	private static final String TAG = "LordelorWifi";
	private static final int SCHEMA_VERSION = 1;
	private static final String DATABASE_NAME = "networks.db";
	Context context;
	
	public LordelorSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
        this.context = context;
	}
	
	@Override
    public void onCreate(SQLiteDatabase db) {
    	Log.d(TAG, "Creating db");

    	Cursor c;

    	c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='network'", null);
    	try {
    		if (c.getCount() == 0) {
            	Log.d(TAG,"Creating the 'network' table");
           		// updated defaults to the insert time, which shouldUpdateSSIDList reads back as
           		// the list's age.
           		db.execSQL("CREATE TABLE network (id INTEGER, name TEXT, ssid TEXT PRIMARY KEY, prefix TEXT, suffix TEXT, status TEXT, updated DEFAULT CURRENT_TIMESTAMP);");
            	loadFromCSV(db);
    		}
    	} finally {
    		c.close();
    	}

    	// resetDatabase keeps this table, so this check stops a second CREATE from failing and
    	// keeps the saved URL.
    	c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='wispr'", null);
    	try {
    		if (c.getCount() == 0) {
            	db.execSQL("CREATE TABLE wispr (LogoffURL TEXT);");
            	ContentValues cv = new ContentValues();
            	cv.put("LogoffURL","");
            	db.insert("wispr", "LoginURL", cv);
    		}
    	} finally {
    		c.close();
    	}
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database, which will destroy all old data");
    	resetDatabase(db);
    }
    
    public void resetDatabase(SQLiteDatabase db) {
    	Log.d(TAG, "Resetting the database");

    	db.execSQL("DROP TABLE IF EXISTS network");
    	// Reclaims the space freed by the dropped table before it is refilled.
    	db.execSQL("VACUUM");
    	onCreate(db);
    }
    
    public void loadFromCSV(SQLiteDatabase db) {
    	Log.d(TAG,"Loading SSID list into database");
    	LordelorSSIDList ssidList = new LordelorSSIDList(context);
    	String titles[] = new String[] {"id","name","ssid","prefix","suffix","status"};
    	
    	db.beginTransaction();
    	try {
    		Log.d(TAG,"SSID list has "+ssidList.size()+" networks");
    		for(Object line : ssidList) {
    			// Each row must be a String[] with at least six entries in titles order; a shorter
    			// row throws before setTransactionSuccessful, so every insert is rolled back.
    			String[] ssid = (String[]) line;
    			ContentValues cv = new ContentValues();
    			for(int i=0;i<titles.length;i++) {
    				cv.put(titles[i], ssid[i]);
    			}
    			// ssid is the primary key, so db.insert returns -1 for a repeated SSID instead of
    			// throwing.
    			db.insert("network", "name", cv);
    		}
	        db.setTransactionSuccessful();
    	} finally {
    		db.endTransaction();
    	}
    	Log.d(TAG,"Loading SSID list into database finished");
    }

    public boolean shouldUpdateSSIDList(SQLiteDatabase db) {
    	int age = 0;

    	// Only one row is read, since a single load stamps every row at about the same time;
    	// strftime('%s') turns both times into Unix seconds.
    	Cursor c = db.rawQuery("SELECT strftime('%s', 'now') - strftime('%s', updated) as elapsed FROM network LIMIT 1", null);
    	try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				age = c.getInt(c.getColumnIndex("elapsed"));
				Log.d(TAG,"Last update was "+age+" seconds ago");
			}
    	} finally {
    		c.close();
    	}

    	// An empty table leaves age 0 and gives false; 90000 seconds (25 hours) gives true.
    	return age >= 86400;
    }
    
    public int updateSSIDList(SQLiteDatabase db, String url) {
    	LordelorSSIDList ssidList = new LordelorSSIDList(context);
    	int result = ssidList.updateSSIDList(url);

    	// A failed or empty download leaves the current list in place.
    	if (result > 0) {
    		Log.d(TAG, "Updating the list of SSIDs");
    		resetDatabase(db);
    	} else {
    		Log.d(TAG, "Failed updating the list of SSIDs, not resetting the database");
    	}
    	
    	return result;
    }
    
    public String getSavedWISPrLogoffURL(SQLiteDatabase db) {
    	Cursor c = db.rawQuery("SELECT * FROM wispr LIMIT 1", null);
    	String LogoffURL = "";
    	
    	try {
	    	if (c.getCount() > 0) {
	    		c.moveToFirst();
	    		LogoffURL = c.getString(0);
	    	}
    	} finally {
    		c.close();
    	}

    	Log.d(TAG,"Retrieved previously stored WISPr LogoffURL: "+LogoffURL);
    	
    	return LogoffURL;
    }
    
    public void saveWISPrLogoffURL(SQLiteDatabase db, String LogoffURL) {
    	Log.d(TAG, "Saving WISPr LogoffURL: "+LogoffURL);
    	
    	ContentValues cv = new ContentValues();
    	cv.put("LogoffURL",LogoffURL);
    	
    	// Deleting first keeps the table at a single row, which getSavedWISPrLogoffURL reads as
    	// column 0.
    	db.delete("wispr", null, null);
    	db.insert("wispr", "LogoffURL", cv);
    }
}
