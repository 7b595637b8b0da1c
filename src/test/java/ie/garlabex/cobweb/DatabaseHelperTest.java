/*
 * Checks the local store end to end. One observation with two photos is written through
 * Observation.storeDB and storePoly the way a report writes it. Every read query is then checked
 * column by column against the extras that photos() builds. The first reads confirm the store
 * starts empty, so each row found afterwards comes from this test. The second test checks that
 * ObservationResult's ordering agrees with equality, so a TreeSet keeps one result per state.
 */
package ie.garlabex.cobweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local store, written as ObservationActivity.store writes it and read back through every read.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	/**
	 * Builds the photo screens' result intent for two photos, a and b. Each *_Key array names the
	 * photos that the *_Val array at the same index describes, so a has a marker and no line, and
	 * b has a line and no marker. Temperature and pressure come as parallel double arrays, where
	 * -1000 marks a reading that the reads below return as SQL null.
	 */
	static Intent photos() {
		Intent data = new Intent();
		String a = "/pics/a.jpeg", b = "/pics/b.jpeg";
		data.putExtra("paths", new String[] { a, b });
		data.putExtra("line_keys", new String[] { b });
		data.putExtra("line_vals", new String[] { "2 10:20 30:40" });
		data.putExtra("marker_keys", new String[] { a });
		data.putExtra("marker_vals", new String[] { "120,340" });
		data.putExtra("Time_Key", new String[] { a, b });
		data.putExtra("Time_Val", new String[] { "2026-12-01T10:00:00.000+0000", "2026-12-01T10:00:02.000+0000" });
		data.putExtra("VA_Key", new String[] { a, b });
		data.putExtra("VA_Val", new String[] { "62.5,48.3", "60.0,45.0" });
		data.putExtra("GPS_Key", new String[] { a, b });
		// Location strings are latitude, longitude and accuracy, then any provider text. b has no
		// provider text, so its provider column reads back as an empty string.
		data.putExtra("GPS_Val", new String[] { "53.0 -6.0 4.0 GPS(7) NETWORK", "53.2 -6.4 8.0" });
		data.putExtra("C_Key", new String[] { a, b });
		data.putExtra("C_Val", new String[] { "0.1 0.2 0.3", "1.5708 0.0 0.0" });
		data.putExtra("TmpK", new String[] { a, b });
		data.putExtra("TmpV", new double[] { 12.5, -1000 });
		data.putExtra("PrsK", new String[] { a, b });
		data.putExtra("PrsV", new double[] { -1000, 1013.2 });
		return data;
	}

	@Test
	public void anObservationStoredAsTheReportStoresItReadsBackEverywhere() {
		DatabaseHelper db = new DatabaseHelper(Phone.context());
		assertTrue(db.resSel().isAfterLast());
		assertTrue(db.selectLocations().isAfterLast());

		Queue<ObservationResult> results = new LinkedList<ObservationResult>();
		results.add(new ObservationResult(1, "Flooding"));
		results.add(new ObservationResult(2, "Deep"));
		PhotoData pd = new PhotoData(new ArrayList<Observation>(), results, "oid-1", "alice", photos());
		Observation obs = new Observation(pd, "knee deep");
		obs.storeDB(db);
		// The polygon is a count followed by longitude:latitude pairs. The second storePoly call
		// names another observation id, so oid-1 must keep the polygon the first call wrote.
		obs.storePoly(db, Collections.singletonMap("oid-1", "3 -6.0:53.0 -6.4:53.2 -6.2:53.4"));
		obs.storePoly(db, Collections.singletonMap("other", "3 0:0 1:1 2:2"));

		Cursor o = db.selectObs("oid-1");
		assertEquals("knee deep", o.getString(0));
		// The observation's position and accuracy are the means of its photos' values: (53.0 +
		// 53.2) / 2 = 53.1, (-6.0 + -6.4) / 2 = -6.2 and (4.0 + 8.0) / 2 = 6.0.
		assertEquals(53.1, o.getDouble(2), 1e-9);
		assertEquals(-6.2, o.getDouble(3), 1e-9);
		assertEquals(6.0, o.getDouble(4), 1e-9);
		// The expected time is the midpoint of the two photo times, one second after the first.
		// The pattern accepts any hour and offset, so the check holds in any default time zone.
		assertTrue(o.getString(5), o.getString(5).matches("2026-12-01T\\d\\d:00:01\\.000[+-]\\d{4}"));
		assertEquals("3 -6.0:53.0 -6.4:53.2 -6.2:53.4", o.getString(6));
		assertEquals("alice", o.getString(7));

		// Columns 0, 4, 5 and 8 of selectAllObs carry the id, note, user id and polygon.
		Cursor all = db.selectAllObs();
		assertEquals("oid-1|knee deep|alice|3 -6.0:53.0 -6.4:53.2 -6.2:53.4",
				all.getString(0) + "|" + all.getString(4) + "|" + all.getString(5) + "|" + all.getString(8));
		Cursor loc = db.selectLocations();
		// Both coordinates are rounded to one decimal before comparing, so floating error in the
		// stored means cannot fail the check.
		assertEquals("53.1 -6.2 oid-1", Math.round(loc.getDouble(0) * 10) / 10.0 + " " + Math.round(loc.getDouble(1) * 10) / 10.0 + " " + loc.getString(2));

		Cursor res = db.resSel();
		// Results come back one row per queued ObservationResult, in the order of their state
		// numbers.
		assertEquals("oid-1 1 Flooding", res.getString(0) + " " + res.getInt(1) + " " + res.getString(2));
		res.moveToNext();
		assertEquals("oid-1 2 Deep", res.getString(0) + " " + res.getInt(1) + " " + res.getString(2));

		// a: no line key, so a plain image with its marker; the -1000 pressure is not stored
		Cursor plain = db.noLineImage();
		assertEquals("oid-1|/pics/a.jpeg|2026-12-01T10:00:00.000+0000|120,340|62.5,48.3",
				String.join("|", plain.getString(0), plain.getString(1), plain.getString(2), plain.getString(3), plain.getString(4)));
		assertEquals(53.0, plain.getDouble(5), 1e-9);
		assertEquals(-6.0, plain.getDouble(6), 1e-9);
		assertEquals(4.0, plain.getDouble(7), 1e-9);
		assertEquals("GPS(7) NETWORK", plain.getString(8));
		// Column 9 is checked only for its length of 36 characters.
		assertEquals(36, plain.getString(9).length());
		assertEquals("0.1 0.2 0.3", plain.getString(10));
		assertEquals(12.5, plain.getDouble(11), 1e-9);
		assertTrue(plain.isNull(12));
		plain.moveToNext();
		// Only photo a has no line, so noLineImage holds exactly one row.
		assertTrue(plain.isAfterLast());

		// b: its line key stores it with the polyline; no location service, no temperature
		Cursor line = db.lineImage();
		assertEquals("/pics/b.jpeg", line.getString(1));
		// b had no marker entry, so its marker column is null rather than empty.
		assertNull(line.getString(3));
		assertEquals("", line.getString(8));
		assertTrue(line.isNull(11));
		assertEquals(1013.2, line.getDouble(12), 1e-9);
		assertEquals("2 10:20 30:40", line.getString(13));

		// selectImage returns a's row before b's. a has no line, so its line column is null, and
		// String.valueOf turns that into the text null for the join.
		Cursor send = db.selectImage("oid-1");
		assertEquals("2026-12-01T10:00:00.000+0000|alice|62.5,48.3|null|/pics/a.jpeg|120,340",
				String.join("|", send.getString(0), send.getString(2), send.getString(3), String.valueOf(send.getString(4)),
						send.getString(5), send.getString(6)));
		assertEquals(4.0, send.getDouble(9), 1e-9);
		send.moveToNext();
		assertEquals("2 10:20 30:40", send.getString(4));
		assertEquals("", send.getString(11));
		db.close();
	}

	@Test
	public void resultsOrderByStateAndAnOrderedSetKeepsEachOnce() {
		ObservationResult deep = new ObservationResult(2, "Deep"), flooding = new ObservationResult(1, "Flooding");
		assertEquals(0, deep.compareTo(new ObservationResult(2, "Deep")));
		assertEquals(-Integer.signum(deep.compareTo(flooding)), Integer.signum(flooding.compareTo(deep)));
		TreeSet<ObservationResult> set = new TreeSet<ObservationResult>(List.of(deep, flooding, new ObservationResult(2, "Deep")));
		assertEquals(List.of(flooding, deep), new ArrayList<ObservationResult>(set));
	}
}
