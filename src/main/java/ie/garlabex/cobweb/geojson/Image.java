/*
 * One uploadable picture: it adds its GeoJSON feature to a collection and sends its file.
 */
package ie.garlabex.cobweb.geojson;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface Image {

	JSONObject addData(JSONArray features, PropAvg pa) throws JSONException;

	void post(Context context) throws LoginException, ImageSendException;

}
