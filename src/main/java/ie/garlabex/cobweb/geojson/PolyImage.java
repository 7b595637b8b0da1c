/*
 * Wraps a StandardImage built from the same cursor row and adds the polyline text from column 13
 * to that image's feature properties. Upload, equality and hashing are delegated to the wrapped
 * image, so identity follows its file path.
 */
package ie.garlabex.cobweb.geojson;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolyImage implements Image {

	StandardImage img;
	String polyline;
	
	public PolyImage(Cursor cursor) {
		 img = new StandardImage(cursor);
		 polyline = cursor.getString(13);
	}
	
	private static final String PLINE			= "polyline";
	@Override
	public JSONObject addData(JSONArray features, PropAvg pa) throws JSONException {
		JSONObject prop = img.addData(features, pa);
		prop.put(PLINE, polyline);
		return prop;
	}

	@Override
	public void post(Context context) throws LoginException, ImageSendException {
		img.post(context);
	}
	
	@Override
	public boolean equals(Object o) {
		// A StandardImage never equals a PolyImage here, even for the same file, so both can sit
		// in one image set.
		if (!(o instanceof PolyImage))
			return false;
		PolyImage pi = (PolyImage) o;
		return pi.img.equals(img);
	}
	
	@Override
	public int hashCode() {
		return img.hashCode();
	}

}
