/*
 * Feeds a list view with the hotspots that the Easy2Roam context's tw.updateNetworks() returns.
 * refresh() clears the adapter and re-adds every Hotspot in the TreeSet's sort order, keeping that
 * set in wifiNetworks. getView then looks each row up by position in that same set, so the
 * adapter's items and the set stay aligned only because both are filled by one refresh.
 */
package com.lordelor.trustivewifi;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordelor.easy2roam.Easy2Roam;
import com.lordelor.easy2roam.R;

import java.util.TreeSet;

public class WifiListAdapter extends ArrayAdapter {
	private static final String TAG = "WifiListAdapter";
	TreeSet<Hotspot> wifiNetworks;
	Easy2Roam context;
	
	public WifiListAdapter(Easy2Roam context) {
		super(context, R.layout.wifilist_row);
		
		this.context = context;
		Log.d(TAG, "Creating the WiFiListAdapter");
		
		// context must be assigned first, because refresh() reads context.tw.
		refresh();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		
		if(row == null) {
			// Inflate our list_item xml layout if we don't have it already.
	    	LayoutInflater layoutInflater = context.getLayoutInflater();
	    	row = layoutInflater.inflate(R.layout.wifilist_row, null);
		}
		
		TextView ssid = (TextView)row.findViewById(R.id.wifi_row_ssid);
		ImageView lordelor = (ImageView)row.findViewById(R.id.wifi_row_lordelor);
		ImageView signal = (ImageView)row.findViewById(R.id.wifi_row_signal);
		
		Hotspot hs = (Hotspot)(wifiNetworks.toArray()[position]);
		
		// Rows are recycled through convertView, so every style below is set on each call to
		// overwrite whatever the row showed before.
		ssid.setText(hs.SSID);
		ssid.setTextColor(hs.isLordelor?context.getResources().getColor(R.color.lordelor):Color.WHITE);
		ssid.setTypeface(hs.isConfigured?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);
		lordelor.setVisibility(hs.isLordelor?View.VISIBLE:View.GONE);
		
		int imageId;
		switch(hs.level) {
		case 3:
			imageId = hs.isOpen?R.drawable.wifi_signal_3:R.drawable.wifi_signal_lock_3;
			break;
		case 4:
			imageId = hs.isOpen?R.drawable.wifi_signal_4:R.drawable.wifi_signal_lock_4;
			break;
		case 2:
			imageId = hs.isOpen?R.drawable.wifi_signal_2:R.drawable.wifi_signal_lock_2;
			break;
		case 1:
		// Any level outside 2 to 4, such as 0 or 5, falls back to the weakest icon; isOpen picks
		// the plain or padlock variant.
		default:
			imageId = hs.isOpen?R.drawable.wifi_signal_1:R.drawable.wifi_signal_lock_1;
		}
		
		signal.setImageResource(imageId);
		
		return row;
	}
	
	public void refresh() {
		Log.d(TAG, "refreshing the list");
		
		this.clear();
		// When tw is null the adapter stays empty, so getView is not asked for rows, and
		// wifiNetworks keeps its previous value.
		if(context.tw != null) {
			wifiNetworks = context.tw.updateNetworks();
			
			for (Hotspot hs : wifiNetworks) {
				this.add(hs);
            }
		}
	}
}
