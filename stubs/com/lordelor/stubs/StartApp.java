/*
 * The start: launches Easy2Roam in Robolectric with the phone and the operator's servers of
 * stubs/, prints what the main screen shows, taps what -Dtaps lists (view or menu item id names
 * of the main screen, or a number picking a row of the open dialog), printing the screen after
 * each tap, and saves a picture of it in target/easy2roam.png. -Duri gives a data URI to launch
 * with, such as trustive-3g://user:pass.
 *   mvn -q test -Dtest=StartApp -Duri=trustive-3g://alice:secret -Dtaps=login_wifi,logout
 */
package com.lordelor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import com.lordelor.easy2roam.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		Phone.start();
		Activity app = Phone.launch(System.getProperty("uri"));
		print(app, "start");
		for (String tap : System.getProperty("taps", "").split(","))
			if (!tap.trim().isEmpty()) {
				try {
					Phone.tap(app, tap.trim());
					print(app, "tap " + tap.trim());
				} catch (IllegalStateException e) {
					System.out.println("== tap " + tap.trim() + ": " + e.getMessage() + ", not tapped");
				}
			}

		View root = app.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/easy2roam.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/easy2roam.png");
	}

	private static void print(Activity a, String step) {
		StringBuilder s = new StringBuilder("== " + step + "\n");
		s.append("Mobile : ").append(text(a, R.id.mobile_operator)).append(state(a, R.id.login_3g)).append('\n');
		s.append("Wi-Fi  : ").append(text(a, R.id.first_wifi)).append(state(a, R.id.login_wifi)).append('\n');
		s.append("Status : ").append(text(a, R.id.online_status)).append(", ").append(text(a, R.id.connected_to)).append('\n');
		View balance = a.findViewById(R.id.balance);
		s.append("Balance: ").append(balance.getVisibility() == View.VISIBLE ? text(a, R.id.balance) : "-");
		s.append(a.findViewById(R.id.topup).getVisibility() == View.VISIBLE ? " [Top-up]" : "").append('\n');
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && d instanceof AlertDialog) {
			AlertDialog alert = (AlertDialog) d;
			s.append("Dialog : ").append(shadowOf(alert).getTitle()).append(" ").append(shadowOf(alert).getMessage()).append('\n');
			if (alert.getListView() != null && alert.getListView().getAdapter() != null) {
				Adapter adapter = alert.getListView().getAdapter();
				for (int i = 0; i < adapter.getCount(); i++)
					s.append("  ").append(i).append(": ").append(texts(adapter.getView(i, null, alert.getListView()))).append('\n');
			}
		}
		if (ShadowToast.getLatestToast() != null)
			s.append("Toast  : ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		ShadowToast.reset();
		Intent started;
		while ((started = shadowOf(a).getNextStartedActivity()) != null)
			s.append("Started: ").append(started.getAction() != null ? started.getAction() + " " : "")
					.append(started.getDataString() != null ? started.getDataString() + " " : "")
					.append(started.getComponent() != null ? started.getComponent().getClassName() : "").append('\n');
		System.out.print(s);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String state(Activity a, int id) {
		return a.findViewById(id).isEnabled() ? "  [" + a.getResources().getResourceEntryName(id) + "]"
				: "  (" + a.getResources().getResourceEntryName(id) + " disabled)";
	}

	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}
}
