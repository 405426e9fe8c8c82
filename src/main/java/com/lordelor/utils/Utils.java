/*
 * Shows one progress dialog at a time and short toasts on a given Activity, taking message texts
 * as string resource ids.
 */
package com.lordelor.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

public class Utils {
    private static final String TAG = "Utils";

    private ProgressDialog dProgress;
    private Activity activity;
    
	public Utils(Activity activity) {
        this.activity = activity;
    }
	
    // Displays progress, message depends on message_id
    public void displayProgress(int message_id) {
    	displayProgress(message_id, null);
    }

    /**
     * Dismisses any earlier dialog first, then shows an indeterminate, cancelable one with an
     * empty title; cancelListener may be null, as the one-argument overload passes.
     */
    public void displayProgress(int message_id, DialogInterface.OnCancelListener cancelListener) {
        dismissProgress();

        Log.d(TAG, "displayProgress: " + activity.getString(message_id));
        dProgress = ProgressDialog.show(activity, "", activity
                .getString(message_id), true, true, cancelListener);
    }

    /**
     * The reference is kept after dismissing, so a later call dismisses the same dialog again.
     */
    public void dismissProgress() {
        if (dProgress != null) {
            Log.d(TAG, "dismissProgress");
            dProgress.dismiss();
        }
    }

    // Displays toast, text depends on id
    public void displayToast(int message_id) {
        Log.d(TAG, "displayToast() called for message: "
                + activity.getString(message_id));
        Toast.makeText(activity, activity.getString(message_id),
                Toast.LENGTH_SHORT).show();
    }

}
