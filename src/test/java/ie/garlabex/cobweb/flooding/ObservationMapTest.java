/*
 * Stores two reports at different fixes through ObservationActivityTest's helpers, then checks
 * ObservationMap. The map must show one marker per stored observation and pick each marker's icon
 * from the report's answers. A double tap must remove only the marker it hits, and clicking a
 * marker must open PhotoObservation for that observation. Markers are read by filtering the map's
 * overlays, and the map adds them later, so the test waits for them.
 */
package ie.garlabex.cobweb.flooding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ie.garlabex.cobweb.Phone;
import ie.garlabex.cobweb.addons.PhotoObservation;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The observation map: a marker per stored observation with the icon of its answers, and the
 * observation's own screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ObservationMapTest {

	/**
	 * Keeps only the Marker overlays, in overlay order, which the test expects to follow the order
	 * in which the reports were stored.
	 */
	static List<Marker> markers(ObservationMap map) {
		List<Marker> markers = new ArrayList<Marker>();
		for (Overlay o : map.mapView.getOverlays()) {
			if (o instanceof Marker) {
				markers.add((Marker) o);
			}
		}
		return markers;
	}

	@Test
	public void markersShowEachObservationWithItsIconAndOpenIt() throws Exception {
		Phone.at(53.30, -6.20, 5f);
		ObservationActivityTest.plainReport("obs-a", "", "first");
		// Moving the fix between reports gives the second observation its own position.
		Phone.at(52.10, -4.50, 5f);
		ObservationActivity oa = ObservationActivityTest.start("obs-b", "");
		ObservationActivityTest.done(oa, ObservationActivityTest.firstPhoto(oa, "Flood damage", "Property"));
		ObservationActivityTest.note(oa, "second");

		final ObservationMap map = Robolectric.buildActivity(ObservationMap.class).setup().get();
		Phone.waitFor(() -> markers(map).size() == 2);
		Marker first = markers(map).get(0), second = markers(map).get(1);
		assertEquals(53.30, first.mPosition.getLatitude(), 1e-6);
		assertEquals(-4.50, second.mPosition.getLongitude(), 1e-6);
		// Flooding answers give the flood icon, and Flood damage answers give the debris icon.
		assertEquals(R.drawable.flood, shadowOf(first.mIcon).getCreatedFromResId());
		assertEquals(R.drawable.debris, shadowOf(second.mIcon).getCreatedFromResId());

		// a double tap removes only the marker it hits, though the newest is asked first
		map.mapView.getController().setCenter(first.mPosition);
		Phone.doubleTap(map.mapView, new int[] { 5, 5 }, new int[] { map.mapView.getWidth() / 2, map.mapView.getHeight() / 2 });
		assertEquals(List.of(second), markers(map));

		// Clicking the marker finishes the map and starts PhotoObservation with that observation's
		// id.
		second.mOnMarkerClickListener.onMarkerClick(second, map.mapView);
		assertTrue(map.isFinishing());
		Intent open = shadowOf(map).getNextStartedActivity();
		assertEquals("obs-b", open.getStringExtra("OID"));

		PhotoObservation po = Robolectric.buildActivity(PhotoObservation.class, open).setup().get();
		String text = ((TextView) po.findViewById(R.id.text)).getText().toString();
		assertTrue(text, text.startsWith("Answers: Flood damage, Property\nNote: second\nTime: "));
		assertTrue(text, text.endsWith("Position: 52.1, -4.5"));
		LinearLayout photos = (LinearLayout) po.findViewById(R.id.photoScrollView);
		// The photo row must hold three children, and its third must hold a loaded bitmap.
		assertEquals(3, photos.getChildCount());
		assertNotNull(((BitmapDrawable) ((ImageView) photos.getChildAt(2)).getDrawable()).getBitmap());
	}

	@Test
	public void withNoObservationsTheMapOpensEmptyAndBackCloses() throws Exception {
		ObservationMap map = Robolectric.buildActivity(ObservationMap.class).setup().get();
		// With nothing stored no marker ever appears, so the test waits a fixed 3.5 seconds
		// instead of polling for a count.
		Thread.sleep(3500);
		Phone.idle();
		assertTrue(markers(map).isEmpty());
		map.findViewById(R.id.backToSubmit).performClick();
		assertTrue(map.isFinishing());
	}
}
