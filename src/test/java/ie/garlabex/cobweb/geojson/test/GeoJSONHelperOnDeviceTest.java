package ie.garlabex.cobweb.geojson.test;

import android.test.JUnit3RobolectricRunner;

import org.junit.runner.RunWith;

/**
 * Runs the first commit's GeoJSONHelperTest where Android ran it, on the device: inside
 * Robolectric, since GeoJSONHelper needs Android's Environment.
 */
@RunWith(JUnit3RobolectricRunner.class)
public class GeoJSONHelperOnDeviceTest extends GeoJSONHelperTest {
}
