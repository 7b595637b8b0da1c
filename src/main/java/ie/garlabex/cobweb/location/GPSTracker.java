package ie.garlabex.cobweb.location;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import ie.garlabex.cobweb.addons.QualityControlledCamera;
import ie.garlabex.cobweb.flooding.R;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Location, the network listener that addToMap reads and the camera list are static and shared by
 * every instance. Each constructor call registers new listeners, which its stopUsingGPS removes.
 */
public class GPSTracker extends Service implements LocationListener, GpsStatus.Listener {

	private final Context mContext;
	private static NetworkListener nl = null;
	// the network listener that this instance registered, which stopUsingGPS removes
	private NetworkListener ownNl;
	
	// flag for network status
	static boolean isNetworkEnabled = false;

	// The minimum distance to change Updates in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

	// Declaring a Location Manager
	static LocationManager locationManager;

	// Store current location
	private static Location location;

	// Debugging tests
	// Simulate a small (0.24 degree) skew of the reported location
	static Object lock = new int[0];
	static boolean addSkew = false;
	/**
	 * THRES is both the skew added to reported coordinates and the distance cutoff in compare.
	 */
	private static final double THRES = 0.24;
	
	int cnt = 0;

	Handler h;

	// register cameras, so that users can be updated on the status of the GPS signal
	static List<QualityControlledCamera> regList = new ArrayList<QualityControlledCamera>();

	public GPSTracker(Context context) {
		this.mContext = context;
		h = new Handler();
		Log.d("GPS", "new instance");
		requestLocation();
	}
	
	/** register a camera to obtain GPS status updates */
	public static int registerCamera(QualityControlledCamera q) {
		synchronized (regList) {
			regList.add(q);
		}
		
		// The return value is a string resource id; gpsStatus cannot run without a fix, since it
		// reads location.
		if (location==null) {
			return 	R.string.noGPS;
		}
		return gpsStatus();
	}
	
	/**
	 * Maps accuracy in metres to a resource id: below 10 is good, 10 to below 30 is average, 30 or
	 * more is bad. Requires location to be non-null.
	 */
	private static int gpsStatus() {
		double acc = location.getAccuracy();

		// the location is accurate.
		if (acc<10) {
			return R.string.gpsGood;
		} else if (acc<30) { // might not be accurate
			return R.string.gpsAverage;
		} else { // not working.
			return R.string.gpsBad;
		}
	}

	/** unregister a camera, so that gps status updates are no longer sent */
	public static void unregisterCamera(QualityControlledCamera q) {
		synchronized (regList) {
			regList.remove(q);
		}
	}

	// request location updates
	private void requestLocation() {

		locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

		// GPS asks for updates every 100 ms or 1 m, much finer than the network provider's 1
		// minute and 10 m.
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER,
				100,
				1, 
				this);
		locationManager.addGpsStatusListener(this);
		
		Log.d("GPS", "GPS");

		// get the last known latitude/longitude from the GPS provider
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (location != null) {

			if (addSkew)
				addSkew(location);
			
			
			Log.d("GPS", "not null");
		} else {
			Log.d("GPS", "null val");
		}

		// also listen for locations from the Network Provider
		
		nl = new NetworkListener();
		ownNl = nl;
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER,
				MIN_TIME_BW_UPDATES,
				MIN_DISTANCE_CHANGE_FOR_UPDATES, nl);
		Log.d("Network", "Network");

		Log.d("GPS", "Requesting network");
		// Runs after requesting updates and fills the network fix only if none has arrived yet.
		nl.checkLast(locationManager);
	}

	/**
	 * Stop using GPS listener
	 * Calling this function will stop using GPS in your app
	 * */
	public void stopUsingGPS(){

		if(locationManager != null){
			locationManager.removeUpdates(this);
			locationManager.removeUpdates(ownNl);
			locationManager.removeGpsStatusListener(this);
		}       
	}
	
	// add location to photo tag
	public static boolean addToMap(String time, Map<String, String> map) {
		double acc =-1;
		double latitude =0, longitude=0;
		String locServ = "";
		
		// GPS Enabled?
		// GPS - Location manager exists and location != null
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) 
				&& location!=null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			acc = location.getAccuracy();
		
			GpsStatus gs = locationManager.getGpsStatus(null);

			Iterator<GpsSatellite> itr = gs.getSatellites().iterator();
			int count = 0;

			while (itr.hasNext()) {
				GpsSatellite next = itr.next();

				// Only satellites used in the current fix are counted.
				if (next.usedInFix())  {
					count++;
				}
			}
			locServ += LocationManager.GPS_PROVIDER.toUpperCase()+"("+count+")";
			
			//now get Network mode
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locServ +=	" "+LocationManager.NETWORK_PROVIDER.toUpperCase();
			}
			
			map.put(time, latitude+" "+longitude+" "+acc+" "+locServ);
			Log.d("stored location", latitude+" " +longitude);

			return true;
		} // GPS Enabled if end

		// The network listener writes its own entry when it has a fix.
		if (nl.addToMap(time, map)) {
			return true;
		}

		// no location available: store zero coordinates with an accuracy of -1
		map.put(time, latitude+" "+longitude+" "+acc+" "+locServ);

		// False means the stored entry holds only the placeholder values.
		return false;
	}	

	@Override
	public void onLocationChanged(Location newLocation) {
		Log.d("GPS", "location changed "+newLocation.getLatitude()+" "+newLocation.getLongitude());
		
		synchronized (lock) {
			GPSTracker.location = newLocation;
			if (addSkew) {
				addSkew(GPSTracker.location);
			}
		}

		// notify registered cameras.
		synchronized (regList) {
			// Runs after location is set, so gpsStatus never sees null here.
			int status = gpsStatus();
			for (QualityControlledCamera q : regList)
				q.updateGPSStatus(status);
		}
	}

	private static void addSkew(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d("GPS", "disabled "+provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d("GPS", "enabled "+provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d("GPS", "status changed "+provider);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	
	/** add the local location onto a vector of location representations. 
	 * Responses by the user */
	public static void addLocal(String[] rep, int cnt) {
		if (location!=null) {
			synchronized (lock) {
				double av = 0;
				if (addSkew) av=THRES;
				// Latitude plus av is summed as a number before string concatenation; longitude
				// needs its parentheses, or av would be appended as text.
				rep[cnt] = location.getLatitude()+av+" "+(location.getLongitude()+av);
			}
		} else {
			// -1000 lies outside any valid latitude or longitude, so it cannot pass for a real
			// position.
			rep[cnt] = "-1000 -1000";
		}
	}
	
	public static void sendGPSLocation(Activity c, PrintWriter pw) {
		if (location!=null) {
			synchronized (lock) {
				// simulate a skew for testing.
				double av = 0;
				if (addSkew) av=THRES;
				pw.println(location.getLatitude()+av+" "+(location.getLongitude()+av));
			}
		} else {
			pw.println("-1000 -1000");
		}
	}
	
	/**
	 * Compare a set of locations with the user's current location.
	 * The user location is essentially checked within a box 
	 * @return 0 if no location is available, 1 if more than half of the locations
	 * are at least THRES degrees away from the user's location, 2 otherwise
	 */
	public static byte compare(String[] rep) throws IOException  {
		// Each entry must be "lat lon"; a malformed entry throws while parsing. Example: user at
		// (53.30, -6.20) and entry (53.40, -6.50) gives d = 0.30, which counts as far. With 5
		// entries, 3 must be far to return 1; an empty array returns 2.
		if (location!=null) {
			int cnt=0;
			int n = rep.length;
			double llt, llg;
			synchronized (lock) {
				llt = location.getLatitude(); //latitude;
				llg = location.getLongitude(); //longitude;				
			}
			
			for (int i=0; i<n; i++) {

				String[] str=rep[i].split(" ");
				double lt = Double.parseDouble(str[0]);
				double lg = Double.parseDouble(str[1]);

				// distance between the two co-ordinates, using the Chebyshev distance. 
				double d = Math.max(Math.abs(lt-llt), Math.abs(llg-lg));

				if (d>=THRES) {
					cnt++;
				}
			}

			// more than half the locations are far from the user's location
			if (cnt>n/2)
				return  1;
			else
				return 2;
		} else {
			// location information is not available. 
			return 0;
		}
	}
	
	


	@Override
	public void onGpsStatusChanged(int event) {
		 // Other event types are ignored.
		 switch (event) {
           case GpsStatus.GPS_EVENT_FIRST_FIX:
              Log.d("GPS FF", "GPS fixed");
                break;
              
          case GpsStatus.GPS_EVENT_STARTED:
        	  Log.d("GPS", "GPS started");
                break;
        	  
          case GpsStatus.GPS_EVENT_STOPPED:
        	  Log.d("GPS", "GPS stopped");
                break; 
		 }
		
	}
}
