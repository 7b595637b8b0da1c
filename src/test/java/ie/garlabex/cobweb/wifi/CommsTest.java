package ie.garlabex.cobweb.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;

import ie.garlabex.cobweb.DatabaseHelper;
import ie.garlabex.cobweb.Phone;
import ie.garlabex.cobweb.addons.PhotoObservation;
import ie.garlabex.cobweb.flooding.R;
import ie.garlabex.cobweb.flooding.COBWEBMainActivity;
import ie.garlabex.cobweb.flooding.ObservationActivityTest;
import ie.garlabex.cobweb.location.GPSTracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Nearby phones over Wi-Fi, in one JVM over loopback: this phone's Comms server (started by the
 * main screen) is the hub, and other phones speak to it from other loopback addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class CommsTest {

	COBWEBMainActivity main;
	String me = COBWEBMainActivity.uName("");

	@Before
	public void setUp() throws Exception {
		// the server of an earlier test's screen keeps that test's store: this test's screen starts its own
		new Comms(me).stop();
		Comms.ss = null;
		Comms.nm.clear();
		Comms.userM.clear();
		Phone.at(53.30, -6.20, 5f);
		main = Robolectric.buildActivity(COBWEBMainActivity.class).setup().get();
		// the screen's discovery may run before its own server listens: this phone is the hub here
		Phone.waitFor(() -> Comms.ss != null && Comms.ss2 != null);
		Comms.disc(me);
		Phone.waitFor(() -> "127.0.0.1".equals(Comms.nm.get(me)));
	}

	/** Another phone at this loopback address joins through the hub; returns the hub's list. */
	static List<String> join(String address, String name, String user) throws Exception {
		Socket s = new Socket(InetAddress.getByName("127.0.0.1"), 9934, InetAddress.getByName(address), 0);
		s.setSoTimeout(20000);
		PrintWriter pw = new PrintWriter(s.getOutputStream());
		pw.println("Disc");
		pw.println(name);
		pw.println(user);
		pw.flush();
		BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
		List<String> list = new ArrayList<String>();
		int n = Integer.parseInt(br.readLine());
		for (int i = 0; i < 3 * n; i++) {
			list.add(br.readLine());
		}
		s.close();
		return list;
	}

	static List<String> messages() {
		Phone.idle();
		List<String> shown = new ArrayList<String>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage() != null) {
				shown.add(shadowOf((AlertDialog) d).getMessage().toString());
			}
		}
		return shown;
	}

	@Test
	public void aJoiningPhoneIsKnownWithItsAddressAndUserName() throws Exception {
		List<String> list = join("127.0.0.2", "phoneB", "bryn");
		assertEquals(6, list.size());
		assertTrue(list.toString(), list.containsAll(List.of("127.0.0.1", me, "127.0.0.2", "phoneB", "bryn")));
		join("127.0.0.3", "phoneC", "carys");
		assertEquals("127.0.0.3", Comms.nm.get("phoneC"));
		assertEquals("carys", Comms.userM.get("phoneC"));
		assertEquals("bryn", Comms.userM.get("phoneB"));
	}

	@Test
	public void anObservationSharedWithAPhoneIsStoredThereWithItsPhotos() throws Exception {
		ObservationActivityTest.plainReport("obs-share", "", "shared note");
		DatabaseHelper db = new DatabaseHelper(Phone.context());
		db.updatePolygon("obs-share", "3 -6.2:53.3 -6.1:53.3 -6.1:53.4");
		List<String[]> sent = rows(db.selectImage("obs-share"));

		// phone B is at another loopback address, where this phone's own server answers for it, so
		// the received rows join the sent ones in one store
		Comms.nm.put("phoneB", "127.0.0.2");
		Comms.userM.put("phoneB", "bryn");
		PhotoObservation po = Robolectric.buildActivity(PhotoObservation.class,
				new Intent(Phone.context(), PhotoObservation.class).putExtra("OID", "obs-share")).setup().get();
		po.findViewById(R.id.share_button).performClick();
		AlertDialog choose = Phone.dialog();
		assertEquals("bryn", choose.getListView().getAdapter().getItem(0));
		shadowOf(choose).clickOnItem(0);
		Phone.waitFor(() -> messages().contains("An observation has been shared with you. Open it?"));

		List<String[]> all = rows(db.selectImage("obs-share"));
		assertEquals(4, all.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(String.join("|", sent.get(i)), String.join("|", all.get(i + 2)));
		}
		Cursor res = db.resSel();
		List<String> answers = new ArrayList<String>();
		for (; !res.isAfterLast(); res.moveToNext()) {
			if (res.getString(0).equals("obs-share")) {
				answers.add(res.getString(2));
			}
		}
		// the received answers keep their order
		assertEquals(List.of("Flooding", "Shallow", "Flooding", "Shallow"), answers);
		Cursor obs = db.selectObs("obs-share");
		assertEquals("shared note", obs.getString(0));
		assertEquals("3 -6.2:53.3 -6.1:53.3 -6.1:53.4", obs.getString(6));
		db.close();
	}

	static List<String[]> rows(Cursor c) {
		List<String[]> rows = new ArrayList<String[]>();
		for (; !c.isAfterLast(); c.moveToNext()) {
			String[] row = new String[12];
			for (int i = 0; i < 12; i++) {
				row[i] = c.getString(i);
			}
			rows.add(row);
		}
		return rows;
	}

	@Test
	public void sharingWithNoOtherPhoneSaysSo() {
		Comms.nm.clear();
		Comms.sendObs("obs-x", main);
		assertEquals("No devices in range.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theGpsCheckNeedsThreePhonesAndComparesTheirPositions() throws Exception {
		Comms.checkGPS(me);
		assertTrue(messages().contains("The GPS check needs at least three phones nearby."));

		Comms.nm.put("phoneB", "127.0.0.2");
		Comms.nm.put("phoneC", "127.0.0.3");
		Comms.checkGPS(me);
		Phone.waitFor(() -> messages().stream().filter(m -> m.startsWith("Your GPS position agrees")).count() == 3);
	}

	@Test
	public void theCalibrationCountReachesEveryPhone() throws Exception {
		Comms.nm.put("phoneB", "127.0.0.2");
		Comms.nm.put("phoneC", "127.0.0.3");
		Comms.checkCal();
		Phone.waitFor(() -> messages().stream().filter(m -> m.equals("Calibrated phones nearby: 0")).count() == 3);
	}

	@Test
	public void compareTellsNoPositionNearAndMostlyFar() throws Exception {
		assertEquals(2, GPSTracker.compare(new String[] { "53.30 -6.20", "53.31 -6.19", "53.60 -6.20" }));
		assertEquals(1, GPSTracker.compare(new String[] { "53.30 -6.20", "53.54 -6.20", "53.30 -6.44" }));
		assertEquals(2, GPSTracker.compare(new String[0]));
		Field location = GPSTracker.class.getDeclaredField("location");
		location.setAccessible(true);
		location.set(null, null);
		assertEquals(0, GPSTracker.compare(new String[] { "53.30 -6.20" }));
	}
}
