/*
 * Drives ObservationActivity through whole reports and checks what reaches the local store. Two
 * questions are answered in a dialog, PhotoGroupActivity collects photos from
 * QualityControlledCamera and optional marks from MarkerOnImage, PolylineOnImage and
 * PolygonLayerMap, and a final note dialog stores everything. The static helpers are shared with
 * ObservationMapTest. They must be called in the order the screens appear, because each one reads
 * the dialog or next activity that the step before left. Every test begins with a GPS fix at
 * 53.30, -6.20 with 5 m accuracy, which the stored positions and accuracies are checked against.
 */
package ie.garlabex.cobweb.flooding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import ie.garlabex.cobweb.DatabaseHelper;
import ie.garlabex.cobweb.Phone;
import ie.garlabex.cobweb.addons.MarkerOnImage;
import ie.garlabex.cobweb.addons.PhotoGroupActivity;
import ie.garlabex.cobweb.addons.PolygonItemizedOverlay;
import ie.garlabex.cobweb.addons.PolygonLayerMap;
import ie.garlabex.cobweb.addons.PolygonMarker;
import ie.garlabex.cobweb.addons.PolylineOnImage;
import ie.garlabex.cobweb.addons.QualityControlledCamera;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Recording an observation: the questions, the checked photos, the marks and the note, stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ObservationActivityTest {

	@Before
	public void setUp() {
		Phone.at(53.30, -6.20, 5f);
	}

	/**
	 * Starts the report screen with the OID and UserID extras that the main screen passes when it
	 * starts a report.
	 */
	public static ObservationActivity start(String oid, String user) {
		Intent i = new Intent(Phone.context(), ObservationActivity.class);
		i.putExtra("OID", oid);
		i.putExtra("UserID", user);
		return Robolectric.buildActivity(ObservationActivity.class, i).setup().get();
	}

	/** Taps the option of the question that is showing. */
	public static void answer(String option) {
		// The question is taken from the newest dialog. Options are matched on their shown text,
		// so Welsh text must be given when the screen runs in Welsh.
		AlertDialog d = Phone.dialog();
		ListAdapter items = d.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i).toString().equals(option)) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		}
		// An option the dialog does not list fails the test instead of silently clicking nothing.
		throw new AssertionError(option + " is not offered");
	}

	/** Takes one photo through the checked camera. */
	public static QualityControlledCamera shoot(PhotoGroupActivity group) {
		QualityControlledCamera camera = Phone.next(group, QualityControlledCamera.class);
		camera.findViewById(R.id.takebutton).performClick();
		Phone.idle();
		// The camera finishes only after saving the photo, so a camera still open here means the
		// shot failed.
		assertTrue(camera.isFinishing());
		return camera;
	}

	/** Answers both questions, then takes the first photo of the picture task. */
	public static PhotoGroupActivity firstPhoto(ObservationActivity oa, String first, String second) {
		answer(first);
		answer(second);
		PhotoGroupActivity group = Phone.next(oa, PhotoGroupActivity.class);
		Phone.back(group, shoot(group));
		return group;
	}

	public static void note(ObservationActivity oa, String text) throws Exception {
		AlertDialog d = Phone.dialog();
		((EditText) d.findViewById(R.id.note_text)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The report counts as stored once its screen finishes, so the wait ends there.
		Phone.waitFor(oa::isFinishing);
	}

	public static void done(ObservationActivity oa, PhotoGroupActivity group) {
		group.findViewById(R.id.submit_photo_button).performClick();
		// Submitting finishes the photo group with its result, which back() then hands to the
		// report screen.
		Phone.back(oa, group);
	}

	/** A whole plain report: two photos, stored with the answers and the note. */
	public static void plainReport(String oid, String user, String note) throws Exception {
		ObservationActivity oa = start(oid, user);
		PhotoGroupActivity group = firstPhoto(oa, "Flooding", "Shallow");
		// The second photo is started from the group's own take-photo button.
		group.findViewById(R.id.take_photo_button).performClick();
		Phone.back(group, shoot(group));
		done(oa, group);
		note(oa, note);
	}

	@Test
	public void aPlainReportIsStoredWithItsAnswersPhotosAndNote() throws Exception {
		plainReport("obs-1", "alice", "Water over the road");

		DatabaseHelper db = new DatabaseHelper(Phone.context());
		Cursor obs = db.selectObs("obs-1");
		assertEquals("Water over the road", obs.getString(0));
		// The observation's position is the fix from setUp, since both photos were taken there.
		assertEquals(53.30, obs.getDouble(2), 1e-9);
		assertEquals(-6.20, obs.getDouble(3), 1e-9);
		assertTrue(obs.getString(5).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}"));
		assertNull(obs.getString(6));
		assertEquals("alice", obs.getString(7));

		Cursor res = db.resSel();
		assertEquals("obs-1 1 Flooding", res.getString(0) + " " + res.getInt(1) + " " + res.getString(2));
		res.moveToNext();
		assertEquals("obs-1 2 Shallow", res.getString(0) + " " + res.getInt(1) + " " + res.getString(2));
		res.moveToNext();
		assertTrue(res.isAfterLast());

		Cursor img = db.noLineImage();
		int n = 0;
		for (; !img.isAfterLast(); img.moveToNext(), n++) {
			assertEquals("obs-1", img.getString(0));
			assertTrue(new File(img.getString(1)).length() > 0);
			// A plain report adds no marker, so the marker column is null.
			assertNull(img.getString(3));
			assertEquals("62.5,48.3", img.getString(4));
			assertEquals(53.30, img.getDouble(5), 1e-9);
			// Each photo carries the fix's 5 m accuracy and a provider text of GPS(0).
			assertEquals(5.0, img.getDouble(7), 1e-9);
			assertEquals("GPS(0)", img.getString(8));
			// Column 10 holds three space-separated values.
			assertEquals(3, img.getString(10).split(" ").length);
			// No temperature or pressure reading was given, so columns 11 and 12 are both null.
			assertTrue(img.isNull(11));
			assertTrue(img.isNull(12));
		}
		assertEquals(2, n);
		// Neither photo has a line, so lineImage returns no rows.
		assertTrue(db.lineImage().isAfterLast());
		db.close();
	}

	@Test
	public void aMarkerAndALineAreStoredOnThePhoto() throws Exception {
		ObservationActivity oa = start("obs-2", "");
		PhotoGroupActivity group = firstPhoto(oa, "High river", "Yes");

		MarkerOnImage mark = Phone.next(group, MarkerOnImage.class);
		// Answering High river and Yes leads to the marker screen, whose prompt must match the
		// answer.
		assertEquals("Tap the water for yes", ((TextView) mark.findViewById(R.id.MarkerForFlood)).getText().toString());
		mark.findViewById(R.id.MarkImageHere).performClick();
		// Confirming before any tap keeps the marker screen open.
		assertFalse("no point marked yet", mark.isFinishing());
		mark.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 120.7f, 340.2f, 0));
		mark.findViewById(R.id.MarkImageHere).performClick();
		Phone.back(group, mark);

		PolylineOnImage line = Phone.next(group, PolylineOnImage.class);
		// Two move events give a two-point line, stored as a count followed by x:y pairs: 2 10:20
		// 30:40.
		line.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 20, 0));
		line.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 40, 0));
		line.findViewById(R.id.PolyImageHere).performClick();
		Phone.back(group, line);
		done(oa, group);
		// An empty note still stores the observation.
		note(oa, "");

		DatabaseHelper db = new DatabaseHelper(Phone.context());
		Cursor img = db.lineImage();
		assertEquals("obs-2", img.getString(0));
		// The touch at 120.7, 340.2 is stored as 120,340, so the fractions are dropped.
		assertEquals("120,340", img.getString(3));
		assertEquals("2 10:20 30:40", img.getString(13));
		// A photo with a line is returned only by lineImage, so noLineImage is empty.
		assertTrue(db.noLineImage().isAfterLast());
		db.close();
	}

	@Test
	public void theOutlineDrawnOnTheMapIsStoredAsThePolygon() throws Exception {
		ObservationActivity oa = start("obs-3", "");
		PhotoGroupActivity group = firstPhoto(oa, "Flooding", "Severe");
		done(oa, group);

		// Answering Flooding and Severe leads from the photos to the polygon map.
		PolygonLayerMap map = Phone.next(oa, PolygonLayerMap.class);
		// The MapView is the first child of map_Frame.
		MapView mv = (MapView) ((android.view.ViewGroup) map.findViewById(R.id.map_Frame)).getChildAt(0);
		PolygonItemizedOverlay outline = null;
		for (Overlay o : mv.getOverlays()) {
			if (o instanceof PolygonItemizedOverlay) {
				outline = (PolygonItemizedOverlay) o;
			}
		}
		// The four corners of a 55-pixel square, tapped in order to add outline corners.
		int[][] corners = { { 5, 5 }, { 60, 5 }, { 60, 60 }, { 5, 60 } };
		for (int[] p : corners) {
			outline.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p[0], p[1], 0), mv);
		}
		// deletePolygon starts the outline again.
		shadowOf(map).clickMenuItem(R.id.deletePolygon);
		// restarting takes the first outline's corners off the map
		for (Overlay o : mv.getOverlays()) {
			assertFalse(o instanceof PolygonMarker);
		}
		for (int[] p : corners) {
			outline.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p[0], p[1], 0), mv);
		}
		// a double tap removes only the corner whose icon it hits, though the newest is asked first;
		// each icon stands above its corner
		int h = mv.getResources().getDrawable(R.drawable.marker).getIntrinsicHeight();
		// The tap at 90, 90 touches no icon, so nothing is removed. The second tap aims three
		// quarters of an icon height above the fourth corner, inside its icon, which removes that
		// corner and leaves the first three.
		Phone.doubleTap(mv, new int[] { 90, 90 }, new int[] { corners[3][0], corners[3][1] - 3 * h / 4 });
		// The expected polygon is the corner count followed by longitude:latitude pairs, read from
		// the map's projection at the same pixels that were tapped.
		StringBuilder expected = new StringBuilder("3");
		for (int i = 0; i < 3; i++) {
			GeoPoint g = (GeoPoint) mv.getProjection().fromPixels(corners[i][0], corners[i][1]);
			expected.append(' ').append(g.getLongitude()).append(':').append(g.getLatitude());
		}
		// addPolygon keeps the outline, and the report screen receives it through the map's
		// result.
		shadowOf(map).clickMenuItem(R.id.addPolygon);
		Phone.back(oa, map);
		note(oa, "field under water");

		DatabaseHelper db = new DatabaseHelper(Phone.context());
		String polygon = db.selectObs("obs-3").getString(6);
		db.close();
		assertEquals(expected.toString(), polygon);
	}

	@Test
	public void theCameraKeepsItsSizesAfterAPauseAndRetakesAPhotoItCouldNotSave() throws Exception {
		File folder = new File(Phone.context().getCacheDir(), "later");
		// The photo path points into a folder that does not exist yet, so the first save must
		// fail.
		Intent i = new Intent(Phone.context(), QualityControlledCamera.class).putExtra("FileLocation", folder + "/photo.jpg");
		ActivityController<QualityControlledCamera> controller = Robolectric.buildActivity(QualityControlledCamera.class, i).setup();
		QualityControlledCamera camera = controller.get();
		FakeSurfaceHolder surface = (FakeSurfaceHolder) ((SurfaceView) camera.findViewById(R.id.livefeed)).getHolder();
		surface.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
		// the phone opens a new camera on resume and hands the surface back
		controller.pause().resume();
		surface.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
		// The camera field is read by reflection. After the pause and resume its picture size must
		// still be 800x600.
		Camera.Size size = ((Camera) ReflectionHelpers.getField(camera, "camera")).getParameters().getPictureSize();
		assertEquals("800x600", size.width + "x" + size.height);

		camera.findViewById(R.id.takebutton).performClick();
		Phone.idle();
		assertFalse("the photo could not be saved", camera.isFinishing());
		// mkdirs returning true proves the folder was still missing after the failed save.
		assertTrue(folder.mkdirs());
		camera.findViewById(R.id.takebutton).performClick();
		Phone.idle();
		assertTrue(camera.isFinishing());
		assertTrue(new File(folder, "photo.jpg").length() > 0);
	}

	@Test
	public void aCancelledPhotoAddsNothingAndTheReportWaits() {
		ObservationActivity oa = start("obs-4", "");
		answer("Flood damage");
		answer("Property");
		PhotoGroupActivity group = Phone.next(oa, PhotoGroupActivity.class);
		QualityControlledCamera camera = Phone.next(group, QualityControlledCamera.class);
		// Finishing the camera with no result cancels the photo.
		camera.finish();
		Phone.back(group, camera);
		assertEquals("Photos taken: 0", ((TextView) group.findViewById(R.id.text)).getText().toString());
		group.findViewById(R.id.submit_photo_button).performClick();
		// Submitting with no photos finishes the group as cancelled.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(group).getResultCode());
		Phone.back(oa, group);
		// The report screen stays open, and nothing is stored for obs-4.
		assertFalse(oa.isFinishing());
		DatabaseHelper db = new DatabaseHelper(Phone.context());
		assertTrue(db.selectObs("obs-4").isAfterLast());
		db.close();
	}

	@Test
	public void inWelshTheWelshTreeAndScreensRun() {
		// The language preference is written before the screen starts, so the report picks it up
		// when it is created.
		Phone.context().getSharedPreferences("COBWEB", 0).edit().putString("lang", "cy").commit();
		ObservationActivity oa = start("obs-5", "");
		assertEquals("Beth ydych chi wedi'i weld?", shadowOf(Phone.dialog()).getTitle().toString());
		answer("Afon uchel");
		answer("Ddim eto");
		PhotoGroupActivity group = Phone.next(oa, PhotoGroupActivity.class);
		QualityControlledCamera camera = shoot(group);
		// The camera's GPS accuracy text is shown in Welsh as well.
		assertEquals("Cywirdeb GPS: da", ((TextView) camera.findViewById(R.id.gpsView)).getText().toString());
		Phone.back(group, camera);
		PolylineOnImage line = Phone.next(group, PolylineOnImage.class);
		assertEquals("Olrheiniwch linell y dŵr ar gyfer ddim eto",
				((TextView) line.findViewById(R.id.PolyForFlood)).getText().toString());
	}
}
