/*
 * Instrumentation test that launches the main activity with touch mode off and checks that uName
 * returns a non-null value for an empty string.
 */
package ie.garlabex.cobweb.flooding.test;

import android.test.ActivityInstrumentationTestCase2;

import ie.garlabex.cobweb.flooding.COBWEBMainActivity;

public class COBWEBMainActivityTest extends ActivityInstrumentationTestCase2<COBWEBMainActivity>{

	COBWEBMainActivity cobwebActivity;
	
	public COBWEBMainActivityTest() {
		super(COBWEBMainActivity.class);
	}
	
	
	@Override
	protected void setUp() throws Exception {

		super.setUp();
        setActivityInitialTouchMode(false);
        cobwebActivity = getActivity();

	}
	
	public void testUNameNotNull() {
		assertTrue(COBWEBMainActivity.uName("") != null);
	}

}
