/*
 * Tests the offline map download against the HTTP server that MapServer starts on port 80 from
 * stubs/places.txt. A place search fills the results list. Choosing a result downloads every zoom
 * 17 tile covering the chosen area into osmdroid's tile folder. Tiles are counted both by the
 * server's tilesServed counter and by the files on disk, each against a baseline taken first, so
 * tiles left from earlier runs do not skew the numbers. The server is stopped in a finally block
 * whatever the outcome.
 */
package ie.garlabex.cobweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import ie.garlabex.cobweb.flooding.R;
import ie.garlabex.cobweb.servers.MapServer;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Downloading an offline map: the place search and the tiles of the chosen area, against the
 * geocoder and tile stand-in on port 80.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchMapActivityTest {

	/**
	 * Builds a fresh search screen for each query and clicks search. The results arrive later, so
	 * callers read them through results().
	 */
	static SearchMapActivity search(String text) {
		SearchMapActivity a = Robolectric.buildActivity(SearchMapActivity.class).setup().get();
		((EditText) a.findViewById(R.id.search_text)).setText(text);
		a.findViewById(R.id.search).performClick();
		return a;
	}

	static ListAdapter results(SearchMapActivity a) throws Exception {
		final ListView list = (ListView) a.findViewById(R.id.results);
		Phone.waitFor(() -> list.getAdapter() != null);
		return list.getAdapter();
	}

	/**
	 * Converts a latitude or longitude to its zoom 17 tile index with the Web Mercator tiling
	 * formula, 2^17 = 131072 tiles per axis. For latitude the index grows southward, so the
	 * southern edge gives the larger row.
	 */
	static int tile(double v, boolean lat) {
		double r = Math.toRadians(v);
		return (int) Math.floor(lat ? (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * (1 << 17)
				: (v + 180) / 360 * (1 << 17));
	}

	static int tilesOnDisk() {
		File dir = new File(OpenStreetMapTileProviderConstants.TILE_PATH_BASE, "Mapnik/17");
		int n = 0;
		// A missing zoom folder counts as zero tiles. Each column folder holds one file per row
		// tile.
		for (File col : dir.exists() ? dir.listFiles() : new File[0]) {
			n += col.list().length;
		}
		return n;
	}

	@Test
	public void searchListsMatchesAndAResultDownloadsItsTiles() throws Exception {
		HttpServer server = MapServer.start(80, Paths.get("stubs/places.txt"));
		try {
			ListAdapter wales = results(search("wales"));
			assertEquals(3, wales.getCount());
			assertEquals("Aberystwyth, Ceredigion, Wales", wales.getItem(0));

			ListAdapter none = results(search("Atlantis"));
			assertEquals(1, none.getCount());
			assertEquals("No matching results", none.getItem(0));

			SearchMapActivity blank = search("   ");
			// A blank query must leave the list without an adapter. Waiting half a second gives
			// any background search time to set one before the null check.
			Thread.sleep(500);
			assertNull(((ListView) blank.findViewById(R.id.results)).getAdapter());

			int before = tilesOnDisk(), served = MapServer.tilesServed;
			final SearchMapActivity a = search("Aberystwyth");
			ListView list = (ListView) a.findViewById(R.id.results);
			results(a);
			list.performItemClick(null, 0, 0);
			Phone.waitFor(a::isFinishing);
			// The area reaches 500 metres each side of the centre. That is 500 / 110540 ≈ 0.00452
			// degrees of latitude and 500 / (111320 × cos 52.414°) ≈ 0.00736 degrees of longitude,
			// because degrees of longitude shrink with latitude.
			double half = 500 / 110540.0, halfLon = 500 / (111320.0 * Math.cos(Math.toRadians(52.4140)));
			// The tile count is rows times columns, both counted inclusively, hence the + 1 on
			// each.
			int expected = (tile(52.4140 - half, true) - tile(52.4140 + half, true) + 1)
					* (tile(-4.0810 + halfLon, false) - tile(-4.0810 - halfLon, false) + 1);
			assertEquals(expected, MapServer.tilesServed - served);
			assertEquals(before + expected, tilesOnDisk());
			assertTrue(a.getSharedPreferences("COBWEB", 0).getBoolean("HMap", false));

			final SearchMapActivity again = search("Aberystwyth");
			results(again);
			((ListView) again.findViewById(R.id.results)).performItemClick(null, 0, 0);
			Phone.waitFor(again::isFinishing);
			// Downloading the same area again must fetch nothing new, so the served count stays
			// where the first download left it.
			assertEquals(expected, MapServer.tilesServed - served);

			// a cleared area field asks for the area and downloads nothing
			final SearchMapActivity cleared = search("Galway");
			results(cleared);
			final EditText area = (EditText) cleared.findViewById(R.id.area_value);
			area.setText("");
			((ListView) cleared.findViewById(R.id.results)).performItemClick(null, 0, 0);
			Phone.waitFor(() -> area.getError() != null);
			assertEquals("Area, metres across", area.getError().toString());
			assertFalse(cleared.isFinishing());

			// with the tile server down the map is not marked as saved and the screen stays
			a.getSharedPreferences("COBWEB", 0).edit().remove("HMap").commit();
			final SearchMapActivity down = search("Galway");
			results(down);
			server.stop(0);
			((ListView) down.findViewById(R.id.results)).performItemClick(null, 0, 0);
			Phone.waitFor(() -> "Map download failed".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(down.isFinishing());
			assertFalse(down.getSharedPreferences("COBWEB", 0).getBoolean("HMap", false));
			assertEquals(before + expected, tilesOnDisk());
		} finally {
			server.stop(0);
		}
		// Tiles saved by the first download stay on disk after the server stops.
		assertFalse(tilesOnDisk() == 0);
	}
}
