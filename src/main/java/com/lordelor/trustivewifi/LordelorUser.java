/*
 * Queries an account by filling the ###user### and ###pass### placeholders of a URL template with
 * URL-encoded credentials, downloading the reply and reading Status, Balance and Metric from it as
 * JSON. Download and encoding errors propagate to the caller. A reply that is not valid JSON, or
 * that lacks a key, leaves the remaining fields at their defaults of invalid, 0 and Euros.
 */
package com.lordelor.trustivewifi;

import android.util.Log;

import com.lordelor.utils.UrlGetter;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;

public class LordelorUser {
	public boolean isLordelorUser;
	public String status, balance, metric;
	private final static String TAG = "LordelorWifi";
	
	public LordelorUser (String balanceUrl, String username, String password) throws Exception {
		
		this.isLordelorUser = false;
		this.status = "invalid";
		this.balance = "0";
		this.metric = "Euros";
		
		
		Log.d(TAG, "Checking user: " + username);
		String url = balanceUrl.replace("###user###", URLEncoder.encode(username, "UTF-8"));
    	url = url.replace("###pass###", URLEncoder.encode(password, "UTF-8"));
    	
    	String content = UrlGetter.getUrlContent(url);
		try {
			JSONObject json_data = new JSONObject(content);
			
			// Any Status except invalid counts as a user.
			this.isLordelorUser = !json_data.getString("Status").equals("invalid");
			this.status = json_data.getString("Status");
			this.balance = json_data.getString("Balance");
			this.metric = json_data.getString("Metric");			
		} catch (JSONException e1) {
			Log.d(TAG, "JSONException while initializing a LordelorUser from: " + content);
		}
		Log.d(TAG, "Created LordelorUser: " + toString());
	}

	public String toString() {
		return super.toString() 
				+ " 'isLordelorUser':" + isLordelorUser
				+ " 'status':" + status
				+ " 'balance':" + balance
				+ " 'metric':" + metric
				;
	}
}
