package ie.garlabex.cobweb.device;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Stand-in for a phone's location service as an app whose manifest targets SDK 30 or lower sees
 * it: Robolectric at SDK 35 throws on the legacy GpsStatus calls, which such a phone still answers.
 * The status reported is built from the last GnssStatus simulated through this shadow.
 */
@Implements(LocationManager.class)
public class LegacyGpsLocationManager extends ShadowLocationManager {

	private static GnssStatus lastStatus = new GnssStatus.Builder().build();

	private final Set<GpsStatus.Listener> statusListeners = new HashSet<GpsStatus.Listener>();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		statusListeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		statusListeners.remove(listener);
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		return new ArrayList<GpsStatus.Listener>(statusListeners);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		// Ignores the status passed in and always builds a new one with a time to first fix of 0,
		// whereas Android refills and returns the passed object and reports the measured fix time.
		return GpsStatus.create(lastStatus, 0);
	}

	@Override
	public void simulateGnssStatus(GnssStatus status) {
		lastStatus = status;
		super.simulateGnssStatus(status);
	}
}
