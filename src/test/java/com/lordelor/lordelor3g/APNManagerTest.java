/*
 * Robolectric tests of APNManager against the stub TelephonyProvider: zone lookup by operator
 * code, and the single APN row it creates or updates with the user's credentials. They also cover
 * switching the preferred APN on and off and passing data-connection states on to a listener.
 */
package com.lordelor.lordelor3g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import com.lordelor.stubs.Phone;
import com.lordelor.stubs.TelephonyProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APNManagerTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Registered before each test, so every APNManager reads and writes the stub APN table.
		Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
	}

	@Test
	public void zoneLookupInTheNetworkTable() {
		APNManager m = new APNManager(app, "alice", "secret");
		APN a = m.getAPN("29505", "Op");
		// 29505 is listed as zone A and 20820 as zone B; both names get the zone appended, while
		// an unlisted code keeps the bare name.
		assertTrue(a.isLordelor && a.isZoneA);
		assertEquals("Op (Zone A)", a.name);
		APN b = m.getAPN("20820", "Op");
		assertTrue(b.isLordelor && !b.isZoneA);
		assertEquals("Op (Zone B)", b.name);
		APN unlisted = m.getAPN("99999", "Op");
		assertFalse(unlisted.isLordelor || unlisted.isZoneA);
		assertEquals("Op", unlisted.name);
	}

	@Test
	public void createUpdateEnableAndDisableTheEntry() {
		APNManager m = new APNManager(app, "alice", "secret");
		// Constructing the manager writes one row, and a user name without a domain gets one
		// appended.
		assertEquals(List.of("Lordelor3G|mobilitypass.comlordelor|alice@provider.example|secret|29505"), carriers());
		assertFalse(m.getAPNState());

		// A second manager updates that row instead of adding another, and keeps a user name that
		// already has a domain.
		new APNManager(app, "bob@other.example", "pw");
		assertEquals(List.of("Lordelor3G|mobilitypass.comlordelor|bob@other.example|pw|29505"), carriers());

		assertTrue(m.enableAPN(true));
		// Enabling twice succeeds both times; the return value reports the new state, so disabling
		// yields false.
		assertTrue(m.enableAPN(true));
		assertEquals(Phone.OPERATOR_APN, Phone.preferredApn());
		assertFalse(m.enableAPN(false));
		assertEquals(Phone.OPERATOR_APN + "lordelor", Phone.preferredApn());
	}

	@Test
	public void relaysDataStatesToItsListener() {
		APNManager m = new APNManager(app, "alice", "secret");
		List<APNState> states = new ArrayList<APNState>();
		// This state is reported before a listener is set, so it is dropped.
		m.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
		m.setAPNListener(states::add);
		m.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTING);
		m.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
		m.onDataConnectionStateChanged(TelephonyManager.DATA_SUSPENDED);
		// DATA_UNKNOWN is not passed on; the other states arrive in order.
		m.onDataConnectionStateChanged(TelephonyManager.DATA_UNKNOWN);
		m.onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED);
		assertEquals(List.of(APNState.DATA_CONNECTING, APNState.DATA_CONNECTED, APNState.DATA_SUSPENDED,
				APNState.DATA_DISCONNECTED), states);
	}

	/**
	 * Returns each APN row as name|apn|user|password|numeric.
	 */
	private List<String> carriers() {
		List<String> rows = new ArrayList<String>();
		Cursor c = app.getContentResolver().query(TelephonyProvider.CARRIERS,
				new String[] { "name", "apn", "user", "password", "numeric" }, null, null, null);
		while (c.moveToNext())
			rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
		c.close();
		return rows;
	}
}
