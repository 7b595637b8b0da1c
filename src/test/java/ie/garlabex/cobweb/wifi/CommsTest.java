/*
 * Tests nearby-phone exchanges through Comms's static state: nm maps a phone name to its address
 * and userM maps it to a user name. setUp stops any running server, clears both maps and opens the
 * main screen, which starts this phone's server. It then waits for Comms.ss and ss2 and runs
 * discovery until nm maps this phone to 127.0.0.1. Other phones appear in three ways: as sockets
 * bound to other 127.x addresses, as map entries pointing at addresses this same server answers,
 * or as a socket that takes over port 9934. Results are read from every dialog shown and from
 * toasts, polled with Phone.waitFor.
 */
package ie.garlabex.cobweb.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Nearby phones over Wi-Fi, in one JVM over loopback: this phone's Comms server (started by the
 * main screen) is the hub, and other phones speak to it from other loopback addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class CommsTest {

	COBWEBMainActivity main;
	/**
	 * This phone's name among nearby phones, from uName with an empty argument; setUp waits until
	 * nm maps it to 127.0.0.1.
	 */
	String me = COBWEBMainActivity.uName("");

	@Before
	public void setUp() throws Exception {
		// the server of an earlier test's screen keeps that test's store: this test's screen starts its own
		new Comms(me).stop();
		// Both maps are static, so without clearing them, entries from earlier tests would count
		// as nearby phones.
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
		// Binding the client side to the given local address (any port) makes the hub see that
		// address as the joining phone's; 9934 is where the hub takes Disc and Cal requests.
		Socket s = new Socket(InetAddress.getByName("127.0.0.1"), 9934, InetAddress.getByName(address), 0);
		// A 20 second read timeout keeps a silent hub from hanging the test.
		s.setSoTimeout(20000);
		PrintWriter pw = new PrintWriter(s.getOutputStream());
		// The request is three lines: Disc, the phone's name and its user name.
		pw.println("Disc");
		pw.println(name);
		pw.println(user);
		pw.flush();
		BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
		List<String> list = new ArrayList<String>();
		// The reply starts with a phone count n, then three lines for each phone holding its
		// address, name and user name, so two phones give 6 lines.
		int n = Integer.parseInt(br.readLine());
		for (int i = 0; i < 3 * n; i++) {
			list.add(br.readLine());
		}
		s.close();
		return list;
	}

	static List<String> messages() {
		// Idles first so that dialogs queued since the last look are counted too.
		Phone.idle();
		List<String> shown = new ArrayList<String>();
		// Collects every dialog shown so far, not only the latest, since several phones' answers
		// each open one.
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
		// The hub's own entry and the joining phone's both come back; a later join must leave
		// earlier phones' user names in place.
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
		// The polygon is set here so the test can check that it travels with the shared
		// observation.
		db.updatePolygon("obs-share", "3 -6.2:53.3 -6.1:53.3 -6.1:53.4");
		// The two photo rows before sharing; afterwards the same table holds these plus the two
		// received rows.
		List<String[]> sent = rows(db.selectImage("obs-share"));

		// phone B is at another loopback address, where this phone's own server answers for it, so
		// the received rows join the sent ones in one store
		Comms.nm.put("phoneB", "127.0.0.2");
		Comms.userM.put("phoneB", "bryn");
		PhotoObservation po = Robolectric.buildActivity(PhotoObservation.class,
				new Intent(Phone.context(), PhotoObservation.class).putExtra("OID", "obs-share")).setup().get();
		po.findViewById(R.id.share_button).performClick();
		AlertDialog choose = Phone.dialog();
		// The share dialog offers user names, not phone names.
		assertEquals("bryn", choose.getListView().getAdapter().getItem(0));
		shadowOf(choose).clickOnItem(0);
		Phone.waitFor(() -> messages().contains("An observation has been shared with you. Open it?"));

		List<String[]> all = rows(db.selectImage("obs-share"));
		// 2 sent plus 2 received rows; the received ones come last and must match the sent ones in
		// all 12 columns.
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
		// Column 0 of the observation holds its note and column 6 its polygon string.
		Cursor obs = db.selectObs("obs-share");
		assertEquals("shared note", obs.getString(0));
		assertEquals("3 -6.2:53.3 -6.1:53.3 -6.1:53.4", obs.getString(6));
		db.close();
	}

	/** Shares the observation with the first phone offered; returns the dialog that offered it. */
	ShareDialog share(String oid) {
		// sendObs opens the choosing dialog and adds a ShareDialog under the tag Share, which is
		// looked up so its progress dialog can be checked later.
		Comms.sendObs(oid, main);
		AlertDialog choose = Phone.dialog();
		ShareDialog sd = (ShareDialog) main.getFragmentManager().findFragmentByTag("Share");
		shadowOf(choose).clickOnItem(0);
		return sd;
	}

	@Test
	public void sharingGoesOnPastADroppedTransferAMissingPhotoOrNoPhotosAndAFailedShareSaysSo() throws Exception {
		// a phone drops partway through sending a picture
		Socket dropped = new Socket("127.0.0.1", 9935);
		DataOutputStream dos = new DataOutputStream(dropped.getOutputStream());
		dos.writeUTF("obs-dropped");
		dos.writeInt(1);
		dos.writeUTF("dropped.jpg");
		dos.writeInt(100);
		dos.write(new byte[3]);
		dropped.close();

		DatabaseHelper db = new DatabaseHelper(Phone.context());
		// An observation with a position, a note and one answer, but no photo rows.
		db.insertObs("obs-bare", "");
		db.updateObs("obs-bare", 53.3, -6.2, 5, "2026-12-01T10:00:00.000+0000", "no photos");
		db.insertRes("obs-bare", 1, "Flooding");
		ObservationActivityTest.plainReport("obs-gap", "", "first photo lost");
		List<String[]> photos = rows(db.selectImage("obs-gap"));
		// Column 5 of a photo row is its file path; deleting the first photo's file makes the
		// share meet a missing picture.
		assertTrue(new File(photos.get(0)[5]).delete());
		Comms.nm.put("phoneB", "127.0.0.2");
		Comms.userM.put("phoneB", "bryn");
		String received = "An observation has been shared with you. Open it?";
		share("obs-bare");
		// Each successful share opens one more received dialog on this same phone, so counts of 1
		// and 2 mark the end of each share.
		Phone.waitFor(() -> Collections.frequency(messages(), received) == 1);
		share("obs-gap");
		Phone.waitFor(() -> Collections.frequency(messages(), received) == 2);
		// The second photo still arrives: 2 sent plus 2 received rows, and its file is not empty.
		assertEquals(4, rows(db.selectImage("obs-gap")).size());
		assertTrue(new File(photos.get(1)[5]).length() > 0);

		// phone B's server is down
		new Comms(me).stop();
		// With no server answering, the share must report failure by toast and close its progress
		// dialog.
		ShareDialog sd = share("obs-bare");
		Phone.waitFor(() -> "Sharing failed.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(sd.progress.isShowing());
		db.close();
	}

	/**
	 * Reads 12 columns of each row, starting where the cursor already stands without moving to the
	 * first row, so callers pass cursors positioned on their first row.
	 */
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
		// With nm empty, even this phone's own entry is gone, so no phone can be offered and the
		// dialog appears at once.
		Comms.nm.clear();
		Comms.sendObs("obs-x", main);
		assertEquals("No devices in range.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theGpsCheckNeedsThreePhonesAndComparesTheirPositions() throws Exception {
		// With only this phone known, the check stops with a message instead of asking anyone.
		Comms.checkGPS(me);
		assertTrue(messages().contains("The GPS check needs at least three phones nearby."));

		Comms.nm.put("phoneB", "127.0.0.2");
		Comms.nm.put("phoneC", "127.0.0.3");
		Comms.checkGPS(me);
		// This phone, B and C are all answered by this same server, and each answer gives one
		// agreeing message, hence 3.
		Phone.waitFor(() -> messages().stream().filter(m -> m.startsWith("Your GPS position agrees")).count() == 3);
	}

	@Test
	public void theCalibrationCountReachesEveryPhone() throws Exception {
		Comms.nm.put("phoneB", "127.0.0.2");
		Comms.nm.put("phoneC", "127.0.0.3");
		Comms.checkCal();
		// The three addresses each answer a Cal request and each answer shows a count dialog; no
		// phone is calibrated, so each says 0.
		Phone.waitFor(() -> messages().stream().filter(m -> m.equals("Calibrated phones nearby: 0")).count() == 3);
	}

	@Test
	public void aPhoneJoiningDuringTheCalibrationCountDoesNotStopIt() throws Exception {
		// phones B and C answer on the hub's port in place of this phone's server; phone D joins while
		// B or C answers
		new Comms(me).stop();
		// the stopped server's port is free once its accepting thread has seen the close
		final ServerSocket peers = new ServerSocket();
		// Address reuse lets the bind succeed while the closed port may still be held in a waiting
		// state.
		peers.setReuseAddress(true);
		// Retries the bind until the old accepting thread has let go of 9934.
		Phone.waitFor(() -> {
			try {
				peers.bind(new InetSocketAddress(9934));
				return true;
			} catch (BindException e) {
				return false;
			}
		});
		new Thread(() -> {
			try {
				while (true) {
					Socket s = peers.accept();
					// Only Cal requests are answered: each adds phone D to nm while the count is
					// running and replies true, so B and C give a count of 2.
					if ("Cal".equals(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine())) {
						synchronized (Comms.nm) {
							Comms.nm.put("phoneD", "127.0.0.4");
						}
						new PrintWriter(s.getOutputStream(), true).println("true");
					}
					s.close();
				}
			} catch (Exception e) {
				// closed
			}
		}).start();
		try {
			Comms.nm.put("phoneB", "127.0.0.2");
			Comms.nm.put("phoneC", "127.0.0.3");
			Comms.checkCal();
			Phone.waitFor(() -> messages().contains("Calibrated phones nearby: 2"));
		} finally {
			// Closing the socket makes accept throw, which ends the answering thread through its
			// catch.
			peers.close();
		}
	}

	@Test
	public void compareTellsNoPositionNearAndMostlyFar() throws Exception {
		// Positions are "lat lon" strings. Two within 0.01 degree of the first give 2. With the
		// other two each 0.24 degree from the first, most are far and the result is 1. An empty
		// list also gives 2.
		assertEquals(2, GPSTracker.compare(new String[] { "53.30 -6.20", "53.31 -6.19", "53.60 -6.20" }));
		assertEquals(1, GPSTracker.compare(new String[] { "53.30 -6.20", "53.54 -6.20", "53.30 -6.44" }));
		assertEquals(2, GPSTracker.compare(new String[0]));
		// Clearing the static location field by reflection stands for a phone with no position,
		// which gives 0 even with one entry in the list.
		Field location = GPSTracker.class.getDeclaredField("location");
		location.setAccessible(true);
		location.set(null, null);
		assertEquals(0, GPSTracker.compare(new String[] { "53.30 -6.20" }));
	}
}
