/*
 * Describes a mobile network by its MCCMNC code and looks that code up in a local network table to
 * mark it as a Lordelor network and as Zone A or Zone B.
 */
package com.lordelor.lordelor3g;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class APN {
	public String mccmnc;
	public boolean isZoneA = false;
	public boolean isLordelor = false;
	public String name;

	public APN(String mccmnc, String description, SQLiteDatabase db) {
		name = description;
		this.mccmnc = mccmnc;
		// The MCCMNC goes into a LIKE match, so any % or _ in it acts as a wildcard.
		String[] params = new String[] { mccmnc, "2341" };
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM network WHERE ssid LIKE ? AND id = ? LIMIT 1",
					params);
			isLordelor = c.getCount() > 0;
			if (isLordelor) {
				c.moveToFirst();
				// Only a name of exactly "3G-A" means Zone A, so a description "Op" becomes "Op
				// (Zone A)"; any other name gives "Op (Zone B)".
				isZoneA = c.getString(c
						.getColumnIndex("name")).equals(
						"3G-A");
				name = name + (isZoneA ? " (Zone A)" : " (Zone B)");
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	public String toString() {
		return super.toString() + " MCCMNC:" + mccmnc + " IS ZONE A:"
				+ isZoneA + " NAME:" + name;
	}
}
