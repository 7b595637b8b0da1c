/*
 * Shows an offline map centred on the last GPS fix, with an overlay that collects the corners of
 * the outline. The menu either returns the overlay's outline as this screen's result or clears it.
 */
package ie.garlabex.cobweb.addons;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import ie.garlabex.cobweb.flooding.R;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * A map on which the user outlines the flooded area: each tap adds a corner, "finish" closes the
 * outline and returns it, "start again" clears it.
 */
public class PolygonLayerMap extends Activity {

	MapView mapView;
	PolygonItemizedOverlay polygon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocaleUtil.maintainLocale(this);
		setContentView(R.layout.activity_polygon_layer_map);

		DefaultResourceProxyImpl proxy = new DefaultResourceProxyImpl(getApplicationContext());
		// 256 is the tile size in pixels passed to the MapView.
		mapView = new MapView(this, 256, proxy);
		((FrameLayout) findViewById(R.id.map_Frame)).addView(mapView);
		mapView.setTileSource(TileSourceFactory.MAPNIK);
		mapView.setMultiTouchControls(true);
		// Only tiles downloaded for offline use are shown, as on the observation map.
		mapView.setUseDataConnection(false);
		mapView.getController().setZoom(17);
		// With no recent GPS fix the map keeps its default centre; only the zoom is set.
		Location here = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (here != null) {
			mapView.getController().setCenter(new GeoPoint(here.getLatitude(), here.getLongitude()));
		}

		polygon = new PolygonItemizedOverlay(this, getResources().getDrawable(R.drawable.marker), proxy, mapView);
		mapView.getOverlays().add(polygon);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.polygon_layer_map, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.addPolygon) {
			// layPolygon runs before polyIntent, and the intent is taken from the overlay
			// afterwards as the result.
			polygon.layPolygon();
			setResult(RESULT_OK, polygon.polyIntent());
			finish();
			return true;
		}
		if (item.getItemId() == R.id.deletePolygon) {
			polygon.removePolygon();
			// The map is redrawn so the cleared corners disappear at once.
			mapView.invalidate();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
