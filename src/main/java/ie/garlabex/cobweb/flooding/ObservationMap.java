/*
 * Shows a map with the device location and a compass, plus one marker for each stored observation
 * location. Tiles come only from local storage because data connection use is turned off. After a
 * fixed delay, a background thread reads latitude, longitude and observation id rows from the
 * database. For each row, addMarker looks up an icon and posts the marker to the UI thread.
 * Tapping a marker opens that observation and finishes this map; the backToSubmit button finishes
 * it as well.
 */
package ie.garlabex.cobweb.flooding;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import ie.garlabex.cobweb.DatabaseHelper;
import ie.garlabex.cobweb.geojson.GeoJSONHelper;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * 
 * @description Activity to run a map in FloodReporting, showing the
 *              stored observations as markers
 *
 */
public class ObservationMap extends Activity implements View.OnClickListener {
	/**
	 * Delay in milliseconds, 3000 being three seconds, that the loader thread waits before
	 * querying locations.
	 */
	private static final int STIME = 3000;
	Marker overlay;
	private Button backToSubmit;
	MapView mapView;
	MyLocationNewOverlay myLocationOverlay = null;
	CompassOverlay co;
	Drawable marker;
	DefaultResourceProxyImpl mResourceProxy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_observation_map);

		mapView = (MapView) findViewById(R.id.openmapview);

		mResourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
		final Drawable marker = mResourceProxy
				.getDrawable(ResourceProxy.bitmap.marker_default);
		int markerWidth = marker.getIntrinsicWidth();
		int markerHeight = marker.getIntrinsicHeight();
		marker.setBounds(0, markerHeight, markerWidth, 0);
		mapView.setTileSource(TileSourceFactory.MAPNIK);

		myLocationOverlay = new MyLocationNewOverlay(this, mapView);
		mapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableMyLocation();

		co = new CompassOverlay(this, mapView);
		mapView.getOverlays().add(co);
		co.enableCompass();

		mapView.getController().setZoom(17);
		// With the data connection off, osmdroid does not download tiles, so only locally
		// available tiles are shown.
		mapView.setUseDataConnection(false);

		backToSubmit = (Button) findViewById(R.id.backToSubmit);
		backToSubmit.setOnClickListener(this);
		
		DatabaseHelper dh = new DatabaseHelper(this);
		// Properties are loaded before drawPoints, and again inside each addMarker call.
		GeoJSONHelper.loadProperties(dh);
		dh.close();
		drawPoints();
	}

	public void drawPoints() {
		final ObservationMap map = this;
		new Thread() {
			@Override
			public void run() {
				try {
					// give the map time to come up before adding markers
					Thread.sleep(STIME);
					DatabaseHelper db = new DatabaseHelper(map);
					// The cursor is read by column index: 0 is latitude, 1 is longitude and 2 is
					// the observation id passed to addMarker.
					Cursor cur = db.selectLocations();
					if (cur != null) {
						while (!cur.isAfterLast()) {
							double lat = cur.getDouble(0);
							double lon = cur.getDouble(1);
							
							GeoPoint gp = new GeoPoint(lat, lon);
							
							// Runs on the worker thread, so the database and icon lookups in
							// addMarker stay off the UI thread.
							addMarker(gp, cur.getString(2));
							cur.moveToNext();
						}
						cur.close();
					}

					db.close();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.polygon_layer_map, menu);
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		co.enableCompass();
		myLocationOverlay.enableMyLocation();
		// Turns on follow mode each time the activity resumes; onPause turns it off together with
		// location and compass updates.
		myLocationOverlay.enableFollowLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		co.disableCompass();
		myLocationOverlay.disableMyLocation();
		myLocationOverlay.disableFollowLocation();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backToSubmit:
			this.finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Properties are reloaded before each icon lookup. The icon depends on the observation, and
	 * tapping the marker opens that observation. The marker joins the map on the UI thread.
	 */
	public void addMarker(GeoPoint point, String oid) {
		DatabaseHelper dh = new DatabaseHelper(this);
		GeoJSONHelper.loadProperties(dh);
		dh.close();
		// The icon resource is chosen per observation id by GeoJSONHelper from the properties just
		// loaded.
		int rID = GeoJSONHelper.iconID(oid, this);
		Drawable image = getResources().getDrawable(rID);
		// Passing this activity as the ObservationMap lets the listener start the observation view
		// and then finish the map.
		final Marker marker = new Marker(mapView, image, point, new MarkerListener(this, oid));
		// The overlay list is changed and the map is invalidated on the UI thread, because
		// addMarker is called from the loader thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mapView.getOverlays().add(marker);
				mapView.invalidate();
			}
		});
	}
}
