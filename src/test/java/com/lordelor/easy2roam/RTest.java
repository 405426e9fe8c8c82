/*
 * Checks every int field in the aapt-generated target/aapt/R.java against the same field of the
 * compiled R classes, class by class, and fails on the first id that differs.
 */
package com.lordelor.easy2roam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The committed R.java keeps the ids that aapt gives the resources in res/. */
public class RTest {

	@Test
	public void committedRMatchesAapt() throws Exception {
		String generated = new String(Files.readAllBytes(Paths.get("target/aapt/R.java")), "UTF-8");
		Matcher m = Pattern.compile("class (\\w+)|int (\\w+)=(0x[0-9a-f]+)").matcher(generated);
		String type = null;
		int checked = 0;
		while (m.find()) {
			if (m.group(1) != null) {
				type = m.group(1);
			} else {
				int committed = Class.forName("com.lordelor.easy2roam.R$" + type).getField(m.group(2)).getInt(null);
				// Long.decode accepts hex above Integer.MAX_VALUE; intValue keeps the low 32 bits
				// that the int field holds.
				assertEquals(type + "." + m.group(2), Long.decode(m.group(3)).intValue(), committed);
				checked++;
			}
		}
		// Guards against a pattern that matches nothing and so would pass without checking
		// anything.
		assertTrue(checked > 0);
	}
}
