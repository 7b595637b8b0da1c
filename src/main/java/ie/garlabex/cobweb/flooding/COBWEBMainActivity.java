/*
 * Runs the home screen and the shared plumbing around it. onCreate wires the buttons, starts the
 * GPS tracker and the Comms server, and publishes the activity in the static current field. From
 * there, background threads from sign-in, upload and Comms post dialogs through show and
 * createObsAlert. The signed-in name lives in the "COBWEB" preferences, and both the screen and
 * connect read it. connect builds the data-server URL for the anonymous case or the signed-in
 * case.
 */
package ie.garlabex.cobweb.flooding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ie.garlabex.cobweb.DatabaseHelper;
import ie.garlabex.cobweb.SearchMapActivity;
import ie.garlabex.cobweb.addons.LocaleUtil;
import ie.garlabex.cobweb.geojson.GeoJSONHelper;
import ie.garlabex.cobweb.geojson.LoginException;
import ie.garlabex.cobweb.location.GPSTracker;
import ie.garlabex.cobweb.wifi.Comms;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * The main screen: a way into each job, the GPS tracker and the Wi-Fi server. Comms' worker
 * threads show their messages on the running screen through the static members.
 */
public class COBWEBMainActivity extends Activity implements View.OnClickListener {

	/** The name this phone goes by while nobody is signed in. */
	private static final String ANON = "anon-" + UUID.randomUUID().toString().substring(0, 8);
	/**
	 * This is set in onCreate and read from worker threads; onDestroy clears it only while it
	 * still points at this instance, so an older screen cannot clear a newer one's slot.
	 */
	private static volatile COBWEBMainActivity current;

	/**
	 * Started in onCreate and stopped in onDestroy.
	 */
	GPSTracker gps;
	Comms comms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocaleUtil.maintainLocale(this);
		setContentView(R.layout.activity_cobwebmain);
		for (int id : new int[] { R.id.take_photo_button, R.id.flood_map_button, R.id.offline_button, R.id.help_button,
				R.id.loadData, R.id.gps_button, R.id.cal_button, R.id.language_buttonView }) {
			findViewById(id).setOnClickListener(this);
		}
		((Button) findViewById(R.id.language_buttonView)).setText("cy".equals(prefs().getString("lang", null))
				? R.string.en_button : R.string.cy_button);
		showUser();
		current = this;

		gps = new GPSTracker(this);
		// With nobody signed in this is ANON, which is generated once per class load, so it can
		// differ between runs of the app.
		String me = uName(user());
		comms = new Comms(me);
		comms.startServer(this);
		Comms.disc(me);
	}

	@Override
	protected void onDestroy() {
		gps.stopUsingGPS();
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	private SharedPreferences prefs() {
		return getSharedPreferences("COBWEB", MODE_PRIVATE);
	}

	/** Whoever is signed in, "" for nobody. */
	private String user() {
		return prefs().getString("user", "");
	}

	private void showUser() {
		String user = user();
		((TextView) findViewById(R.id.contriTxV)).setText(user.length() == 0 ? getString(R.string.anon)
				: getString(R.string.profile, user));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.take_photo_button:
			Intent obs = new Intent(this, ObservationActivity.class);
			// Each new report gets a fresh random oid, and the observation screen is told which
			// user it belongs to.
			obs.putExtra("OID", UUID.randomUUID().toString());
			obs.putExtra("UserID", user());
			startActivity(obs);
			break;
		case R.id.flood_map_button:
			startActivity(new Intent(this, ObservationMap.class));
			break;
		case R.id.offline_button:
			startActivity(new Intent(this, SearchMapActivity.class));
			break;
		case R.id.help_button:
			startActivity(new Intent(this, WarningActivity.class));
			break;
		case R.id.loadData:
			upload();
			break;
		case R.id.gps_button:
			Comms.checkGPS(uName(user()));
			break;
		case R.id.cal_button:
			Comms.checkCal();
			break;
		case R.id.language_buttonView:
			// null or "en" becomes "cy", and "cy" becomes "en". commit writes synchronously, so
			// the recreated screen reads the new value in onCreate.
			prefs().edit().putString("lang", "cy".equals(prefs().getString("lang", null)) ? "en" : "cy").commit();
			recreate();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cobwebmain, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Login and logout swap places each time the menu is shown.
		boolean signedIn = user().length() > 0;
		menu.findItem(R.id.login).setVisible(!signedIn);
		menu.findItem(R.id.logout).setVisible(signedIn);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.login) {
			login();
			return true;
		}
		if (item.getItemId() == R.id.logout) {
			// Once the name is removed, connect uses the anonymous URL and uName falls back to
			// ANON.
			prefs().edit().remove("user").commit();
			showUser();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void login() {
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		final EditText name = new EditText(this);
		name.setHint(R.string.prompt_email);
		final EditText password = new EditText(this);
		password.setHint(R.string.prompt_password);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		form.addView(name);
		form.addView(password);
		// The sign-in runs on its own thread, because Android refuses network calls on the main
		// thread.
		new AlertDialog.Builder(this).setTitle(R.string.login).setView(form)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The name is trimmed before sending; the password is sent exactly as
						// typed.
						final String user = name.getText().toString().trim();
						final String pass = password.getText().toString();
						new Thread() {
							@Override
							public void run() {
								signIn(user, pass);
							}
						}.start();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/** Sends the name and password to the sign-in address; handleRes decides. */
	void signIn(String user, String password) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(GeoJSONHelper.loginURL(this)).openConnection();
			// Turning output on makes HttpURLConnection send a POST with the form body below.
			conn.setDoOutput(true);
			PrintWriter pw = new PrintWriter(conn.getOutputStream());
			// Both fields are URL-encoded, so "a b" is sent as "a+b".
			pw.print("username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
			pw.close();
			// The name is saved only if handleRes returns without throwing. A LoginException shows
			// the wrong-password message, and any IOException shows the no-connection message.
			GeoJSONHelper.handleRes(conn);
			prefs().edit().putString("user", user).commit();
			// showUser changes views, so it is posted to the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showUser();
				}
			});
		} catch (LoginException e) {
			show(R.string.error_incorrect_password);
		} catch (IOException e) {
			e.printStackTrace();
			show(R.string.noConnection);
		}
	}

	/** Uploads every stored observation of whoever is signed in, off the UI thread. */
	private void upload() {
		final Context context = this;
		// The user is read before the thread starts, and that one name is used for every
		// observation in this upload.
		final String user = user();
		show(R.string.uploadingData);
		new Thread() {
			@Override
			public void run() {
				GeoJSONHelper.clear();
				GeoJSONHelper.loadImages(context);
				DatabaseHelper db = new DatabaseHelper(context);
				Cursor cur = db.selectAllObs();
				boolean ok = true;
				while (!cur.isAfterLast()) {
					try {
						// A non-null column 8, the polygon, picks the polygon upload path. ok &=
						// lets the loop go on after a failure but still report it at the end, and
						// a LoginException counts as a failure for that observation only.
						if (cur.getString(8) != null) {
							ok &= GeoJSONHelper.processObsPoly(cur, context, user);
						} else {
							ok &= GeoJSONHelper.nPolyObs(cur, context, user);
						}
					} catch (LoginException e) {
						e.printStackTrace();
						ok = false;
					}
					cur.moveToNext();
				}
				db.close();
				show(ok ? R.string.serverMsg : R.string.noUpload);
			}
		}.start();
	}

	/**
	 * Opens the connection for a file at the data server: the URL under anonKey in
	 * jsonurl.properties while nobody is signed in, else the signed-in user's folder under userKey.
	 */
	public static URLConnection connect(Context c, String fileName, String anonKey, String userKey, boolean output)
			throws IOException, NoSuchAlgorithmException, KeyManagementException {
		// The properties file is read again on every call.
		InputStream in = c.getAssets().open("jsonurl.properties");
		Properties properties = new Properties();
		properties.load(in);
		in.close();
		String user = c.getSharedPreferences("COBWEB", MODE_PRIVATE).getString("user", "");
		// The anonymous URL is the anonKey value followed by the file name. A signed-in user gets
		// the userKey value, then the encoded name, then "/" and the file name: user "ann b" with
		// "x.json" gives prefix + "ann+b/x.json". A missing key makes the prefix "null", and new
		// URL then throws MalformedURLException.
		String url = user.length() == 0 ? properties.getProperty(anonKey) + fileName
				: properties.getProperty(userKey) + URLEncoder.encode(user, "UTF-8") + "/" + fileName;
		URLConnection conn = new URL(url).openConnection();
		if (conn instanceof HttpsURLConnection) {
			SSLContext sc = SSLContext.getInstance("TLS");
			// Null arguments give the platform's default key managers, trust managers and random
			// source.
			sc.init(null, null, null);
			((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
		}
		conn.setDoOutput(output);
		return conn;
	}

	/** The user name for a name: the name itself, or this phone's anonymous name for nobody. */
	public static String uName(String name) {
		// Both null and "" map to ANON.
		return name == null || name.length() == 0 ? ANON : name;
	}

	/** Shows a message on the running main screen, from any thread. */
	private static void show(final int id, final Object... args) {
		// current is copied once, so an onDestroy on the UI thread cannot null it between the
		// check and its use.
		final COBWEBMainActivity a = current;
		if (a == null) {
			Log.d("COBWEB", "no main screen for message " + id);
			return;
		}
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The arguments are formatted into the string; msgCal uses this to insert its
				// count.
				new AlertDialog.Builder(a).setMessage(a.getString(id, args)).setPositiveButton(R.string.ok, null).show();
			}
		});
	}

	public static void msgCal(int calibrated) {
		show(R.string.calibration, calibrated);
	}

	public static void devMsg(String uName) {
		show(R.string.threeMore);
	}

	public static void checkMsg() {
		show(R.string.gpsNoData);
	}

	public static void gpsConf() {
		show(R.string.gpsConfig);
	}

	public static void gpsNW() {
		show(R.string.gpsWork);
	}

	/** Offers to open an observation that another phone has shared. */
	public static void createObsAlert(final String oid) {
		// Unlike show, an offer that arrives with no main screen running is dropped without a log
		// entry.
		final COBWEBMainActivity a = current;
		if (a == null) {
			return;
		}
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(a).setMessage(R.string.obRes)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MarkerListener.viewObs(a, oid);
							}
						}).setNegativeButton(R.string.no, null).show();
			}
		});
	}
}
