/*
 * Drives uploads end to end. Each test starts DataServer on port 8642 over a fresh temporary
 * folder with the stubs users file, places the phone, and opens the main screen. Reports are made
 * through ObservationActivityTest's helpers, and the loadData button uploads them. upload() then
 * waits until the dialog leaves "Uploading observations…" and returns the final text. The GeoJSON,
 * photo and export files the server stored under anon, users and exports are read back and checked
 * field by field. Sign-in goes through the login menu's dialog form. handleRes is checked on its
 * own against a small local server that gives fixed bodies.
 */
package ie.garlabex.cobweb.geojson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import ie.garlabex.cobweb.Phone;
import ie.garlabex.cobweb.addons.PhotoGroupActivity;
import ie.garlabex.cobweb.flooding.COBWEBMainActivity;
import ie.garlabex.cobweb.flooding.ObservationActivity;
import ie.garlabex.cobweb.flooding.ObservationActivityTest;
import ie.garlabex.cobweb.flooding.R;
import ie.garlabex.cobweb.servers.DataServer;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Uploading observations as GeoJSON to the data server stand-in, and signing in.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	Path store;
	HttpServer server;
	COBWEBMainActivity main;

	@Before
	public void setUp() throws Exception {
		// A new folder per test keeps files from earlier tests out of the existence checks below.
		store = Files.createTempDirectory("dataserver");
		// The port is fixed, so each test's server must be stopped in tearDown before the next
		// test starts one on it.
		server = DataServer.start(8642, store, Paths.get("stubs/users.txt"));
		// The stored point checked below, [-6.2,53.3], is this position with longitude first, as
		// GeoJSON orders coordinates.
		Phone.at(53.30, -6.20, 5f);
		main = Robolectric.buildActivity(COBWEBMainActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// stop(0) closes at once, with no grace period for exchanges still in progress.
		server.stop(0);
	}

	String message() {
		// Reads the message of the dialog Phone.dialog() returns, which shows the upload's
		// progress and then its result.
		return shadowOf(Phone.dialog()).getMessage().toString();
	}

	String upload() throws Exception {
		main.findViewById(R.id.loadData).performClick();
		// Polls instead of reading once, because the result text replaces the progress text only
		// after the click has returned.
		Phone.waitFor(() -> !message().equals("Uploading observations…"));
		return message();
	}

	void polygonReport(String oid, String user) throws Exception {
		ObservationActivity oa = ObservationActivityTest.start(oid, user);
		PhotoGroupActivity group = ObservationActivityTest.firstPhoto(oa, "Flooding", "Severe");
		ObservationActivityTest.done(oa, group);
		// The outline string is a corner count followed by lon:lat pairs: here 4 corners, which
		// the stored Polygon closes by repeating the first, giving the 5 positions checked below.
		android.content.Intent outline = new android.content.Intent().putExtra("polygon", "4 -6.2:53.3 -6.1:53.3 -6.1:53.4 -6.2:53.4");
		// Hands the outline back as the result of the activity the observation screen started, so
		// the observation gets this polygon.
		shadowOf(oa).receiveResult(shadowOf(oa).getNextStartedActivity(), android.app.Activity.RESULT_OK, outline);
		ObservationActivityTest.note(oa, "river out");
	}

	/**
	 * Paths are relative to the server's folder, for example anon/obs-plain.geojson for an upload
	 * made with no user name.
	 */
	JSONObject stored(String path) throws Exception {
		return new JSONObject(new String(Files.readAllBytes(store.resolve(path)), StandardCharsets.UTF_8));
	}

	@Test
	public void bothKindsOfObservationUploadWithPhotosAndExport() throws Exception {
		// An empty user name sends the observation to the anon folder, as the stored paths below
		// show.
		ObservationActivityTest.plainReport("obs-plain", "", "road flooded");
		polygonReport("obs-poly", "");
		assertEquals("Observations uploaded.", upload());

		JSONObject plain = stored("anon/obs-plain.geojson");
		assertEquals("FeatureCollection", plain.getString("type"));
		JSONObject props = plain.getJSONObject("properties");
		assertEquals("[\"Flooding\",\"Shallow\"]", props.getJSONArray("Decision").toString());
		assertEquals("road flooded", props.getString("Note"));
		// 4.2 is the focal length DeviceCamera reports for every camera, and 62.5 below is its
		// horizontal view angle.
		assertEquals(4.2, props.getDouble("Focal Length"), 1e-6);
		JSONArray features = plain.getJSONArray("features");
		// Feature 0 is the observation's point and features 1 and 2 are its photos, so the plain
		// report gives 3 features.
		assertEquals(3, features.length());
		JSONObject point = features.getJSONObject(0);
		assertEquals("[-6.2,53.3]", point.getJSONObject("geometry").getJSONArray("coordinates").toString());
		assertTrue(point.getJSONObject("properties").has("Time Stamp"));
		for (int i = 1; i < 3; i++) {
			JSONObject photo = features.getJSONObject(i).getJSONObject("properties");
			assertEquals(62.5, photo.getJSONObject("View Angle").getDouble("Horizontal"), 1e-6);
			// this phone has no thermometer or barometer
			assertFalse(photo.toString(), photo.has("Temperature") || photo.has("Pressure"));
			// Each photo named in File Name must be stored, not empty, in the same folder as its
			// GeoJSON.
			assertTrue(Files.size(store.resolve("anon/" + photo.getString("File Name"))) > 0);
		}

		JSONArray polyFeatures = stored("anon/obs-poly.geojson").getJSONArray("features");
		// The outline is taken from the last feature of the polygon report.
		JSONObject polygon = polyFeatures.getJSONObject(polyFeatures.length() - 1);
		assertEquals("Polygon", polygon.getJSONObject("geometry").getString("type"));
		assertEquals("[[[-6.2,53.3],[-6.1,53.3],[-6.1,53.4],[-6.2,53.4],[-6.2,53.3]]]",
				polygon.getJSONObject("geometry").getJSONArray("coordinates").toString());

		assertEquals("anon/obs-plain.geojson", stored("exports/anon/obs-plain.geojson.json").getString("exported"));
		assertTrue(Files.exists(store.resolve("exports/anon/obs-poly.geojson.json")));
		// The app also writes the uploads to a text log under the public Pictures folder, which
		// must hold both notes.
		File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "COBWEB/cobweb_geoj.txt");
		String logged = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(logged.contains("road flooded") && logged.contains("river out"));
	}

	/**
	 * Fills the login dialog's two fields in order, name then password, inside the first child of
	 * its custom view, then presses the positive button; Phone.idle() lets the click's work run
	 * before the test goes on.
	 */
	void signIn(String name, String password) {
		shadowOf(main).clickMenuItem(R.id.login);
		AlertDialog d = Phone.dialog();
		LinearLayout form = (LinearLayout) ((android.view.ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(name);
		((EditText) form.getChildAt(1)).setText(password);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
	}

	@Test
	public void aSignedInUserUploadsToTheirOwnFolderOnly() throws Exception {
		signIn("alice", "wrong");
		// A wrong password must leave this text in the dialog; the test waits for it rather than
		// sleeping a fixed time.
		Phone.waitFor(() -> "This password is incorrect".equals(String.valueOf(shadowOf(Phone.dialog()).getMessage())));

		signIn("alice", "floodwatch");
		final TextView status = (TextView) main.findViewById(R.id.contriTxV);
		// The main screen's status line changes only once the password in the users file is
		// accepted.
		Phone.waitFor(() -> status.getText().toString().equals("Signed in as alice"));
		ObservationActivityTest.plainReport("obs-alice", "alice", "mine");
		// Made under another user name, this report must not be uploaded by the signed-in user.
		ObservationActivityTest.plainReport("obs-bryn", "bryn", "not mine");
		assertEquals("Observations uploaded.", upload());
		assertEquals("mine", stored("users/alice/obs-alice.geojson").getJSONObject("properties").getString("Note"));
		assertFalse(Files.exists(store.resolve("users/alice/obs-bryn.geojson")));
		// With no anon folder at all, nothing was uploaded anonymously either.
		assertFalse(Files.exists(store.resolve("anon")));
	}

	@Test
	public void withTheServerDownTheUploadFailsAndTheAppGoesOn() throws Exception {
		ObservationActivityTest.plainReport("obs-down", "", "no server");
		// With the server stopped before the upload, the connection fails; after showing the
		// failure the main screen must still start the flood map.
		server.stop(0);
		assertEquals("The upload failed.", upload());
		main.findViewById(R.id.flood_map_button).performClick();
		assertTrue(shadowOf(main).getNextStartedActivity() != null);
	}

	@Test
	public void handleResAcceptsJsonOrTheNoEndpointTextAndRefusesOtherAnswers() throws Exception {
		// Port 0 lets the system choose a free port, read back when the base address is built.
		HttpServer answers = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		for (final String text : new String[] { "{\"ok\": 1}", "NO PC-API endpoint at this URL", "Welcome" }) {
			// Each body is served at a path named by its length, so paths 9, 30 and 7 give the
			// JSON, the no-endpoint text and the plain word.
			answers.createContext("/" + text.length(), exchange -> {
				// The length sent counts chars, which equals the byte count only because these
				// bodies are plain ASCII.
				exchange.sendResponseHeaders(200, text.length());
				exchange.getResponseBody().write(text.getBytes(StandardCharsets.UTF_8));
				exchange.close();
			});
		}
		answers.start();
		String base = "http://127.0.0.1:" + answers.getAddress().getPort() + "/";
		try {
			GeoJSONHelper.handleRes(new URL(base + 9).openConnection());
			GeoJSONHelper.handleRes(new URL(base + 30).openConnection());
			try {
				GeoJSONHelper.handleRes(new URL(base + 7).openConnection());
				// Reached only if handleRes accepts the plain word; the LoginException caught
				// below is the expected refusal.
				throw new AssertionError("plain text accepted");
			} catch (LoginException expected) {
			}
		} finally {
			// Stopped in finally, so the port is freed even when an assertion fails.
			answers.stop(0);
		}
	}
}
