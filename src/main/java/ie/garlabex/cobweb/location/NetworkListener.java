/*
 * Keeps the latest network-provider fix, seeded by checkLast from the last known network location
 * and replaced by each onLocationChanged callback. addToMap writes that fix under the given time
 * key as "latitude longitude accuracy NETWORK" and returns true; with no fix it leaves the map
 * unchanged and returns false.
 */
package ie.garlabex.cobweb.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

public class NetworkListener implements LocationListener {
	
	Location loc;
	
	public void checkLast(LocationManager locationManager) {
		// Only seeds an empty field, so a fix already delivered through onLocationChanged is never
		// replaced by an older last-known one.
		if (loc==null)
			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}
	
	public boolean addToMap(String time, Map<String, String> map) {
		double acc=-1;
		double latitude = 0, longitude = 0;
		boolean locationAdded;
		
		
		if (loc!=null) {
			latitude = loc.getLatitude();
			longitude = loc.getLongitude();
			acc = loc.getAccuracy();
			locationAdded = true;
			String locServ = LocationManager.NETWORK_PROVIDER.toUpperCase();
			
			map.put(time, latitude+" "+longitude+" "+acc+" "+locServ);
			Log.d("stored location", latitude+" " +longitude);

		} else {
			locationAdded = false;
		}
		return locationAdded;
	}

	@Override
	public void onLocationChanged(Location location) {
		loc = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status,
			Bundle extras) {
		
	}

}
