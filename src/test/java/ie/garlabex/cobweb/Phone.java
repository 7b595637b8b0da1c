/*
 * Drives the Robolectric environment as a user and a phone would. It feeds location fixes, runs
 * queued main-thread work, starts the activity another one asked for and hands results back. It
 * also taps the map and waits on background work. Most helpers idle the main looper first, because
 * clicks and worker threads post their effects there instead of applying them at once.
 */
package ie.garlabex.cobweb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;

import ie.garlabex.cobweb.location.GPSTracker;

import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Test helper: what a user and a phone do around the app's screens under Robolectric.
 */
public class Phone {

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A GPS fix at this place, and the tracker that the main screen starts. */
	public static GPSTracker at(double lat, double lng, float accuracy) {
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager slm = shadowOf(lm);
		slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		// The tracker is created before the fix is simulated, so the fix arrives after the tracker
		// exists. Idling then runs whatever delivering the fix queued on the main looper.
		GPSTracker tracker = new GPSTracker(context());
		slm.simulateLocation(l);
		idle();
		return tracker;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screen that this one asked for, as Android would. */
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		// A missing or different next activity fails the test and reports the intent that was
		// found, instead of building the wrong screen.
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
		}
		// setup takes the new activity through creation and resume, so it is on screen before the
		// test touches it.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Hands a finished screen's result back to the screen that started it. */
	public static void back(Activity from, Activity child) {
		idle();
		// The child's own start intent, result code and result intent are passed to the parent.
		// The second idle runs whatever the parent posts while it handles the result.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** Double taps the map at each point; osmdroid offers each tap to the newest overlay first. */
	public static void doubleTap(MapView map, int[]... points) {
		// drawing gives the icons the bounds that their hit tests read
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		for (int[] p : points) {
			// Each point is dispatched as a separate double-tap event at time zero with no meta
			// state.
			map.getOverlayManager().onDoubleTap(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p[0], p[1], 0), map);
		}
	}

	public static AlertDialog dialog() {
		idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Waits for work that a screen does on its own thread. */
	public static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Polls every 50 ms for up to 20 seconds. It idles the main looper between checks so that
		// results posted back from the worker thread can land. Past the deadline the test fails
		// with "timed out".
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
			idle();
		}
	}
}
