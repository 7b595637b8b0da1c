/*
 * Tests COBWEBMainActivity. Each button must start its own activity. Each static message method
 * must show its text in a dialog even when called from a worker thread. The language button must
 * switch the screen to Welsh and back to English. The message checks read the newest dialog
 * through Phone.dialog, which first idles the main looper so that work posted from the other
 * thread has run.
 */
package ie.garlabex.cobweb.flooding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.TextView;

import ie.garlabex.cobweb.Phone;
import ie.garlabex.cobweb.SearchMapActivity;
import ie.garlabex.cobweb.addons.PhotoObservation;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The main screen: its controls, the messages that Comms' threads show on it, and the language.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Clicks a control and returns the class name of the activity it asked Android to start. It
	 * does not build that activity.
	 */
	static String started(COBWEBMainActivity main, int control) {
		main.findViewById(control).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		return i.getComponent().getClassName();
	}

	/** Runs a message call on another thread, as Comms does, and reads what the screen shows. */
	static String shown(Runnable message) throws Exception {
		// Starting and joining a real thread makes the call come from off the main thread. The
		// dialog exists only once Phone.dialog has idled the looper.
		Thread t = new Thread(message);
		t.start();
		t.join();
		return shadowOf(Phone.dialog()).getMessage().toString();
	}

	@Test
	public void eachControlStartsItsJob() {
		COBWEBMainActivity main = Robolectric.buildActivity(COBWEBMainActivity.class).setup().get();
		main.findViewById(R.id.take_photo_button).performClick();
		Intent obs = shadowOf(main).getNextStartedActivity();
		assertEquals(ObservationActivity.class.getName(), obs.getComponent().getClassName());
		// The new report gets a 36-character OID and an empty user id.
		assertEquals(36, obs.getStringExtra("OID").length());
		assertEquals("", obs.getStringExtra("UserID"));
		assertEquals(ObservationMap.class.getName(), started(main, R.id.flood_map_button));
		assertEquals(SearchMapActivity.class.getName(), started(main, R.id.offline_button));
		assertEquals(WarningActivity.class.getName(), started(main, R.id.help_button));
	}

	@Test
	public void messagesFromWorkerThreadsShowOnTheScreen() throws Exception {
		COBWEBMainActivity main = Robolectric.buildActivity(COBWEBMainActivity.class).setup().get();
		assertEquals("Calibrated phones nearby: 2", shown(() -> COBWEBMainActivity.msgCal(2)));
		// The argument passed here does not appear in the message that is shown.
		assertEquals("The GPS check needs at least three phones nearby.", shown(() -> COBWEBMainActivity.devMsg("x")));
		assertEquals("There is no GPS position yet.", shown(COBWEBMainActivity::checkMsg));
		assertEquals("Your GPS position differs from most nearby phones: check your GPS.", shown(COBWEBMainActivity::gpsConf));
		assertEquals("Your GPS position agrees with the nearby phones.", shown(COBWEBMainActivity::gpsNW));

		assertEquals("An observation has been shared with you. Open it?",
				shown(() -> COBWEBMainActivity.createObsAlert("obs-shared")));
		((AlertDialog) Phone.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(PhotoObservation.class.getName(), open.getComponent().getClassName());
		assertEquals("obs-shared", open.getStringExtra("OID"));
	}

	@Test
	public void theLanguageSwitchTurnsTheScreenWelshAndBack() {
		ActivityController<COBWEBMainActivity> controller = Robolectric.buildActivity(COBWEBMainActivity.class).setup();
		controller.get().findViewById(R.id.language_buttonView).performClick();
		Phone.idle();
		// Each language switch makes the screen again, so the current instance is fetched from the
		// controller before its views are read.
		COBWEBMainActivity main = controller.get();
		assertEquals("Arsylwad newydd", ((Button) main.findViewById(R.id.take_photo_button)).getText().toString());
		assertEquals("Heb fewngofnodi", ((TextView) main.findViewById(R.id.contriTxV)).getText().toString());
		assertEquals("English", ((Button) main.findViewById(R.id.language_buttonView)).getText().toString());
		main.findViewById(R.id.language_buttonView).performClick();
		Phone.idle();
		main = controller.get();
		assertEquals("New observation", ((Button) main.findViewById(R.id.take_photo_button)).getText().toString());
		assertEquals("Cymraeg", ((Button) main.findViewById(R.id.language_buttonView)).getText().toString());

		// the screen was made three times: once it closes, no location listener of any is left
		controller.destroy();
		// Both listener lists must be empty, not merely free of the last instance's listeners.
		ShadowLocationManager location = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
		assertEquals(List.of(), location.getLocationUpdateListeners());
		assertEquals(List.of(), location.getGpsStatusListeners());
	}
}
