/*
 * Tests for the helper classes: parsing the SSID list CSV, the one-day refresh rule for the stored
 * list, and UtilityThreads refusing to start an action whose thread is still alive.
 */
package com.lordelor.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.lordelor.easy2roam.Easy2Roam;
import com.lordelor.easy2roam.WifiTest;
import com.lordelor.stubs.Phone;
import com.lordelor.trustivewifi.LordelorSSIDList;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

	@Test
	public void ssidListSkipsABadLine() {
		LordelorSSIDList list = new LordelorSSIDList(RuntimeEnvironment.getApplication());
		// Cleared first so that the size counts only this input: a header and two good rows, with
		// the broken line skipped.
		list.clear();
		list.initFromFile(new ByteArrayInputStream(("\"id\",\"name\",\"ssid\",\"prefix\",\"suffix\",\"status\"\n"
				+ "\"1\",\"a\",\"A\",\"\",\"\",\"active\"\nbroken line\n\"2\",\"b\",\"B\",\"p\",\"s\",\"inactive\"\n").getBytes()));
		assertEquals(2, list.size());
		// Fields come back unquoted, and an inactive row is kept.
		assertEquals(List.of("2", "b", "B", "p", "s", "inactive"), List.of((String[]) list.get(1)));
	}

	@Test
	public void ssidListIsDueForAnUpdateAfterADay() {
		Application app = RuntimeEnvironment.getApplication();
		LordelorSQLiteHelper helper = new LordelorSQLiteHelper(app);
		SQLiteDatabase db = helper.getWritableDatabase();
		assertFalse(helper.shouldUpdateSSIDList(db));
		// One second short of a day is not yet due; a full day is.
		db.execSQL("UPDATE network SET updated = datetime('now', ?)", new Object[] { "-86399 seconds" });
		assertFalse(helper.shouldUpdateSSIDList(db));
		db.execSQL("UPDATE network SET updated = datetime('now', ?)", new Object[] { "-1 day" });
		assertTrue(helper.shouldUpdateSSIDList(db));
	}

	@Test
	public void anActionThatStillRunsIsNotStartedAgain() throws Exception {
		Phone.start();
		Easy2Roam a = WifiTest.launchAs("alice", "secret");
		UtilityThreads ut = new UtilityThreads(new Handler(Looper.getMainLooper()), a.tw, null, "alice", "secret");
		assertTrue(ut.startThread(UtilityThreads.CHECK_BALANCE));
		// A second start while the first CHECK_BALANCE thread still runs is refused.
		assertFalse(ut.startThread(UtilityThreads.CHECK_BALANCE));

		ut.interruptAll();
		// Waits up to ten seconds for the interrupted thread to end before a new start is allowed.
		ut.threads[UtilityThreads.CHECK_BALANCE].join(10000);
		assertFalse(ut.isAlive(UtilityThreads.CHECK_BALANCE));
		assertTrue(ut.startThread(UtilityThreads.CHECK_BALANCE));
		ut.interruptAll();
	}
}
