/*
 * Accumulates the positions and timestamps of image features, so a collection's summary point can
 * sit at their mean. add sums latitude, longitude and parsed milliseconds, and avgPoint and
 * avgTime divide by the count. Both write nothing when no image was added; latitudes 53.0 and
 * 53.2, for example, average to 53.1.
 */
package ie.garlabex.cobweb.geojson;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PropAvg {

	double lat;
	double lon;
	long time;
	int num;
	
	public void add(String s, double lt, double ln) throws ParseException {
		num++;
		lat += lt;
		lon += ln;
		Log.d("Image", s + "");
		time += new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(s).getTime();
	}

	public void avgPoint(JSONObject point) throws JSONException {
		if(num != 0) {
			double aLat = lat / num;
			double aLon = lon / num;
			GeoJSONHelper.pointGeo(point, aLat, aLon);
		}
	}

	public void avgTime(JSONObject prop) throws JSONException {
		if(num != 0) {
			long aTime = time / num;
			Date dt = new Date(aTime);
			prop.put(GeoJSONHelper.TS, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(dt));
		}
	}
	
}
