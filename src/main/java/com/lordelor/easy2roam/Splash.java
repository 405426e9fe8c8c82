/*
 * Collects a username and password on a splash screen and reports the user's choice to the calling
 * activity through the result code. Submit saves both fields in the default shared preferences and
 * finishes with RESULT_OK. Register opens a registration page in a browser and finishes with
 * RESULT_REGISTER. Help shows a dialog and leaves the screen open. onCreate must bind the text
 * views, since the submit listener reads them.
 */
package com.lordelor.easy2roam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class Splash extends Activity {
	private static final String TAG = "Easy2Roam";

	Button submit;
	Button register;
	Button help;
	TextView username;
	TextView password;
  /**
   * RESULT_FIRST_USER is the first code free for app use, so this value cannot clash with
   * RESULT_OK or RESULT_CANCELED.
   */
  public static final int RESULT_REGISTER = RESULT_FIRST_USER;
	
	private View.OnClickListener onSubmit = new View.OnClickListener(){
		public void onClick(View v){
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Splash.this);
			// Each key is committed with its own editor, and commit writes synchronously, so both
			// values are stored before finish hands control back.
			settings.edit().putString("username", username.getText().toString()).commit();
			settings.edit().putString("password", password.getText().toString()).commit();
			setResult(RESULT_OK);
			finish();
		}
	};
	
	private View.OnClickListener onRegister = new View.OnClickListener(){
		public void onClick(View v){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://secure.provider.example/promocode/mobile/")));
			setResult(RESULT_REGISTER);
			finish();
		}
	};
	
	private View.OnClickListener onHelp = new View.OnClickListener(){
		public void onClick(View v){
			AlertDialog.Builder builder = new AlertDialog.Builder(Splash.this);
			builder.setMessage(R.string.help);
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Cancelling only closes the dialog; the splash screen stays up.
					dialog.cancel();
				}
			});
			builder.create().show();
		}
	};
	
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.splash);
		
		submit = (Button) findViewById(R.id.splash_submit);
		submit.setOnClickListener(onSubmit); 
		
		register = (Button) findViewById(R.id.splash_register);
		register.setOnClickListener(onRegister);
		
		help = (Button) findViewById(R.id.splash_help);
		help.setOnClickListener(onHelp);
		
		username = (TextView) findViewById(R.id.splash_username);
		password = (TextView) findViewById(R.id.splash_password);
		
  }
}
