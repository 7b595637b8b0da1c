package ie.garlabex.cobweb.device;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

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

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return true;
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		return GpsStatus.create(lastStatus, 0);
	}

	@Override
	public void simulateGnssStatus(GnssStatus status) {
		lastStatus = status;
		super.simulateGnssStatus(status);
	}
}
