/*
 * Looks up an account by filling the user and password into a URL template, fetching it with
 * UrlGetter and reading Status, Balance and Metric from the JSON reply into the public fields.
 */
package com.lordelor.utils;

import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LordelorUser {
    public boolean isLordelorUser;

    public String status;
    public String balance;
    public String metric;

    private static final String TAG = "LordelorUtils.LordelorUser";

    public LordelorUser(String url, String user, String pass) throws Exception {
    	this.isLordelorUser = false;
	    this.status = "invalid";
	    this.balance = "0";
	    this.metric = "Euros";

        Log.d(TAG,"Checking user: "+user);
        // Both values are URL-encoded before they replace the ###user### and ###pass###
        // placeholders, so 'a b' is sent as 'a+b'.
        String url_str = url.replace("###user###",URLEncoder.encode(user, "UTF-8")).replace("###pass###",URLEncoder.encode(pass, "UTF-8"));
        String json_str = UrlGetter.getUrlContent(url_str);
        
        try {
        	// Fields are set in order, so if Balance is missing, isLordelorUser and status are
        	// already updated while balance and metric keep their defaults.
        	JSONObject json_data = new JSONObject(json_str);
        	this.isLordelorUser = !(json_data.getString("Status").equals("invalid"));
        	this.status = json_data.getString("Status");
        	this.balance = json_data.getString("Balance");
        	this.metric = json_data.getString("Metric");
        } catch(JSONException e) {
        	Log.d(TAG,"JSONException while initializing a LordelorUser from: "+json_str);
        }
        
        Log.d(TAG,"Created LordelorUser: "+this.toString());
    }
    
    public String toString() {
    	return super.toString()+" 'isLordelorUser':"+this.isLordelorUser+" 'status':"+this.status+" 'balance':"+this.balance+" 'metric':"+this.metric;
    }
}
