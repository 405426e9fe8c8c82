/*
 * Keeps a list of SSID records parsed from CSV. The constructor reads the copy saved in
 * app-private storage and falls back to the bundled asset only when that file does not exist.
 * updateSSIDList downloads new CSV text and overwrites the saved file. The list already in memory
 * is not reloaded, so new data shows up on the next construction.
 */
package com.lordelor.trustivewifi;

import android.content.Context;
import android.util.Log;

import com.lordelor.utils.UrlGetter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * Raw list whose elements are the String[] rows built by initFromFile.
 */
public class LordelorSSIDList extends ArrayList {
	static final String ssidListFilename = "lordelor_ssid_list.csv";
	Context context;
	private static final String TAG="LordelorWifi";
	
	public LordelorSSIDList(Context context) {
		this.context = context;
	    FileInputStream fis;
	    
	    // try to read from last updated location first
	    try {
	    	fis= context.openFileInput(ssidListFilename);
	    	try {
	    		// initFromFile catches its own read errors, so the catch here only covers close().
	    		initFromFile(fis);
	    		fis.close();
	    	} catch (IOException e) {}
	    } catch (FileNotFoundException e) {
	    	// there's no saved csv file, we'll use the default list
	    	initFromDefaultList();
	    }
	}
	
	/**
	 * Rows look like "a","b",...,"f". Splitting on the quote-comma-quote separator leaves a quote
	 * on the first and sixth fields, and those quotes are trimmed. A row with fewer than six
	 * fields throws, is logged and is skipped. Closing the reader here also closes the stream that
	 * was passed in.
	 */
	public void initFromFile(InputStream is) {
		Log.d(TAG, "Using the SSID list from a previously saved csv file");
    	BufferedReader br = new BufferedReader(new InputStreamReader(is));

		String line;
		String[] ssid;
		
		// First line is skipped
		try {
			// Discards the header row.
			line = br.readLine();

			while ((line = br.readLine()) != null) {

				try {
					ssid = line.split("\",\"");
					ssid[0] = ssid[0].substring(1);
					ssid[5] = ssid[5].substring(0,ssid[5].length()-1);
					add(ssid);
				} catch (Exception e) {
			    	Log.w(TAG, "Exception while parsing the csv file with the line " + line + ": " + e);
				}
			}
			br.close();
	    } catch (IOException e) {
	    	Log.w(TAG, "IOException while trying to read csv file " + ssidListFilename);
	    }
    	Log.d(TAG, "Loaded " + size() + " networks");		
    }

	/* Loads the SSID list bundled with the application assets */
	
    public void initFromDefaultList() {
    	Log.d(TAG, "Trying to initialize the SSID List from the lordelor_default_ssid_list.csv file");
    	try {
    		InputStream is = this.context.getAssets().open("lordelor_default_ssid_list.csv");
    		initFromFile(is);
    		is.close();
    	} catch (IOException e) {
    		Log.d(TAG,"IO Exception: " + e);
    	}    	
    }
	
    
	
    public int updateSSIDList(String url) {
    	String list = "";
    	FileOutputStream fos;
    
    	Log.d(TAG, "Updating the SSID list from " + url);
    	
    	try {
    		list = UrlGetter.getUrlContent(url);
    				
    		// An empty download leaves the saved file as it was.
    		if (list.length() > 0) {
    			// The saved list is opened, and so emptied, only once a new one has arrived
    			try {
    				fos = this.context.openFileOutput(ssidListFilename, Context.MODE_PRIVATE);
    			} catch (FileNotFoundException e) {
    				return -1;
    			}
    			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
    			bw.write(list);
    			bw.flush();
    			bw.close();
    			fos.close();
    		}
    		Log.d(TAG, "Retrieved a total of " + list.length() + " characters");
    	} catch (Exception e) {
    		Log.d(TAG,"Exception while trying to update the SSID list");
    	}

    	// Returns the downloaded length even when writing it fails, -1 when the file cannot be
    	// opened, and 0 when the download throws.
    	return list.length();
    }
}
