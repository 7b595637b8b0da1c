/*
 * Runs GeoJSONHelper's own testAddWasp routine as a JUnit TestCase.
 */
package ie.garlabex.cobweb.geojson.test;

import ie.garlabex.cobweb.geojson.GeoJSONHelper;

import junit.framework.TestCase;

public class GeoJSONHelperTest extends TestCase {
	public void testAddWasp() {
		GeoJSONHelper.testAddWasp();
	}
}
