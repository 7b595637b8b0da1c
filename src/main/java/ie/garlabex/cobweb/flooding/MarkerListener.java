package ie.garlabex.cobweb.flooding;

import android.content.Context;
import android.content.Intent;

import ie.garlabex.cobweb.addons.PhotoObservation;

import org.osmdroid.views.MapView;

/**
 * Listener for markers
 */
public class MarkerListener {
	
	ObservationMap oMap;
	String oid;

	/**
	 * Constructor
	 * 
	 * @param om
	 * @param obsID
	 */
	public MarkerListener(ObservationMap om, String obsID) {
		oMap = om;
		oid = obsID;
	}
	
	/**
	 * Handler for onClick action for a particular View
	 * @param marker
	 * @param mapView
	 * @return boolean to indicate whether or not the subsequent steps should be handled
	 */
	public boolean onMarkerClick(Marker marker, MapView mapView) {
		// Opens the observation, then closes the map, so going back from it does not return to
		// this map.
		viewObs(oMap, oid);
		oMap.finish();
		return true;
	}

	/**
	 * Method to view the Observation associated with the marker
	 * 
	 * @param context
	 * @param oid
	 */
	public static void viewObs(Context context, String oid) {
		Intent viewObs = new Intent(context, PhotoObservation.class);
		// Uses the same "OID" key that ObservationActivity reads.
		viewObs.putExtra("OID", oid);
		context.startActivity(viewObs);
	}
}
