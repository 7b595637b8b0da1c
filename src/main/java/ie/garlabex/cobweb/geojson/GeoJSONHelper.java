/*
 * Builds JSON-LD-tagged GeoJSON FeatureCollections for stored observations and uploads them
 * together with their image files. loadImages fills the static maps from the database, keyed by
 * the observation id in cursor column 0. It must run before nPolyObs or processObsPoly, because
 * props and handleImages read those maps; clear empties them. featColl assembles a collection from
 * props, a summary point feature, and one feature per image via handleImages, which also posts
 * each image file. post then sends the JSON text, appends it to a local file on success, and
 * requests an export for the same name.
 */
package ie.garlabex.cobweb.geojson;

import android.content.Context;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import ie.garlabex.cobweb.DatabaseHelper;
import ie.garlabex.cobweb.ObservationResult;
import ie.garlabex.cobweb.flooding.COBWEBMainActivity;
import ie.garlabex.cobweb.flooding.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import junit.framework.TestCase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoJSONHelper {

	/**
	 * Each successful upload from post appends its JSON text to this file in the public Pictures
	 * folder.
	 */
	private static final String FILE_LOC = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_PICTURES).getAbsolutePath()
			+ "/"
			+ "COBWEB"
			+ "/cobweb_geoj.txt";
	
	private static final String	TYPE			= "type";
	private static final String	FCOLL			= "FeatureCollection";
	private static final String	FEAT			= "Feature";
	private static final String	POINT			= "Point";
	private static final String	POLYGON			= "Polygon";
	private static final String	GEOMETRY		= "geometry";
	public static final String	COORD			= "coordinates";
	public static final String	PROP			= "properties";
	private static final String	IMG				= "Image ";
	private static final String	NOTE			= "Note";
	private static final String	OSM				= "OpenStreetMap";
	public static final String	LSRV			= "Location Service";
	private static final String	OBT				= "Obtained";
	public static final String	ACC				= "Accuracy";
	public static final String TS				= "Time Stamp";
	private static final String	FEATURES		= "features";

	private static final String CONTEXT			= "@context";
	
	/**
	 * Images per observation id. Image equality is by file path, so a row loaded twice with the
	 * same path is stored once.
	 */
	private static Map<String, Set<Image>> image = new HashMap<String, Set<Image>>();
	/**
	 * Observation results per observation id, rebuilt from scratch by loadProperties.
	 */
	private static Map<String, List<ObservationResult>> ores = new HashMap<String, List<ObservationResult>>();
	/**
	 * Contents of the text file read by loadImages, sent as the Wasp property for ids listed in
	 * wspList.
	 */
	private static String	waspD			= "";
	private static Set<String> wspList = new HashSet<String>();
	
	/**
	 * Resets all shared state; a later loadImages repopulates images and results but not wspList.
	 */
	public static void clear() {
		image.clear();
		wspList.clear();
		ores.clear();
		waspD = "";
	}
	
	public static void addWaspD(String oid) {
		wspList.add(oid);
	}
	
	public static void testAddWasp() {
		TestCase.assertTrue(wspList != null);
		int sz = wspList.size();
		final String oid = "";
		wspList.add(oid);
		TestCase.assertTrue(wspList.size() == sz + 1);
	}
	
	
	/**
	 * Looks the key up in the first icon map and falls back to the second only when the first has
	 * no matching line.
	 */
	public static Integer iconForSelection(String iconS, Context context) {
		Integer ret = iconForSelection(iconS, context, R.raw.iconmap);
		if(ret == null) {
			ret = iconForSelection(iconS, context, R.raw.iconmap_cy);
		}
		return ret;
	}
	
	/**
	 * Each map line is a key and a drawable name split at the last space, so keys may contain
	 * spaces; the line "a#b icon_x" matches key "a#b" and resolves drawable icon_x. getIdentifier
	 * yields 0 for an unknown drawable, and that 0 is returned as is; null means no line matched
	 * or reading failed.
	 */
	private static Integer iconForSelection(String iconS, Context context, int icmap) {
		
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(icmap)));

			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				int li = line.lastIndexOf(' ');
				if(li > -1) {
					String s = line.substring(0, li);
					if(s.equals(iconS)) {
						br.close();
						return context.getResources().getIdentifier(
														line.substring(li + 1), "drawable", context.getPackageName());
					}
				}
			}
			br.close();

		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void loadImages(Context context) {
		Log.d("images", "loading");
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()
				+ "/COBWEB/COBWEB.txt");
		// When the file is missing, waspD keeps whatever text it held before.
		if(file.exists()) {
			try {
				// Reset so a second load does not append the file to its earlier contents; each
				// line is re-terminated with a newline.
				waspD = "";
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

				String line;
				while ((line = br.readLine()) != null) {
					waspD += line + "\n";
				}
				br.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Rows from noLineImage become StandardImage, and rows from lineImage become PolyImage,
		// which also carries a polyline.
		DatabaseHelper db = new DatabaseHelper(context);
		Cursor cur = db.noLineImage();
		if(cur != null) {
			while(!cur.isAfterLast()) {
				String oid = cur.getString(0);
				Log.d("Image", "loading " + oid);
				Set<Image> list = image.get(oid);
				if(list == null) {
					list = new HashSet<Image>();
					image.put(oid, list);
				}
				list.add(new StandardImage(cur));
				cur.moveToNext();
			}
			cur.close();
		}
		cur = db.lineImage();
		if(cur != null) {
			while(!cur.isAfterLast()) {
				String oid = cur.getString(0);
				Log.d("Image", "loading " + oid);
				Set<Image> list = image.get(oid);
				if(list == null) {
					list = new HashSet<Image>();
					image.put(oid, list);
				}
				list.add(new PolyImage(cur));
				cur.moveToNext();
			}
			cur.close();
		}
		// Results are reloaded on every image load, through the same database helper before it is
		// closed.
		loadProperties(db);
		db.close();
	}
	
	public static void loadProperties(DatabaseHelper db) {
		// Cleared first so repeated loads do not append duplicate results to the lists.
		ores.clear();
		Cursor cur = db.resSel();
		if(cur != null) {
			while(!cur.isAfterLast()) {
				String oid = cur.getString(0);
				List<ObservationResult> oset = ores.get(oid);
				if(oset == null) {
					oset = new ArrayList<ObservationResult>();
					ores.put(oid, oset);
				}
				int state = cur.getInt(1);
				String option = cur.getString(2);
				oset.add(new ObservationResult(state, option));
				Log.d("adding res", state + " " + option + " " + oset.size());
				cur.moveToNext();
			}
			cur.close();
		}
		
	}
	
	/**
	 * Joins the observation's results with '#' in stored order, unsorted unlike props, and looks
	 * that key up in the icon maps; results writing A and B give the key "A#B".
	 */
	public static Integer iconID(String oid, Context c) {
		
		List<ObservationResult> os = ores.get(oid);
		int n = os.size();
		StringBuilder sb = new StringBuilder();
		os.get(0).addToBuilder(sb);
		for(int i = 1; i < n; i++) {
			sb.append('#');
			os.get(i).addToBuilder(sb);
		}
		String iconS = sb.toString();
		Log.d("Icon", iconS);
		return iconForSelection(iconS, c);
	}
	
	/**
	 * Uploads a collection holding only the summary point and image features when cursor column 5
	 * matches userID; rows of another user return true without any upload. A JSON or image upload
	 * failure returns false, while a LoginException from a server reply propagates.
	 */
	public static boolean nPolyObs(Cursor cursor, Context c, String userID) throws LoginException {
		boolean ret = false;
		Log.d("user", cursor.getString(5) + " " + userID);
		if (cursor.getString(5).equals(userID)) {
			try {
				ret = post(geoJFN(cursor), c, featColl(cursor, new JSONArray(), c).toString(4));
			
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			catch (ImageSendException e) {
				e.printStackTrace();
			}
		}
		else {
			ret = true;
		}
		return ret;
	}

	/**
	 * The upload name is the observation id plus .geojson; id 42 gives 42.geojson.
	 */
	private static String geoJFN(Cursor cursor) {
		return cursor.getString(0) + GEOJEX;
	}
	
	private static String	GEOJEX			= ".geojson";
	private static String	MKMOD			= "Make and Model";
	private static String	OSVER			= "OS Version";
	private static String	IWIDTH			= "Image Width";
	private static String	IHEIGHT			= "Image Height";
	private static String	FLENGTH			= "Focal Length";
	private static String DEC = "Decision";


	private static final JSONArray JSONLD_CONTEXT = new JSONArray().put("http://context.example/ontology/base.jsonld").
			put("http://context.example/ontology/geojson.jsonld");

	
	/**
	 * The point object is put into features before the images so it stays the first feature, and
	 * it is filled in afterwards from the averages. The array holds the object by reference, so
	 * those later changes appear in the returned collection.
	 */
	private static JSONObject featColl(Cursor cursor, JSONArray features, Context c) throws JSONException, LoginException, ImageSendException {
		JSONObject featureCollection = new JSONObject();
		featureCollection.put(CONTEXT, JSONLD_CONTEXT);
		featureCollection.put(TYPE, FCOLL);
		
		featureCollection.put(FEATURES, features);
		
		JSONObject properties = props(cursor);
		featureCollection.put(PROP, properties);
		
		JSONObject point = new JSONObject();
		features.put(point);
		
		PropAvg pa = new PropAvg();
		
		handleImages(cursor, features, c, pa);
		
		// With no images both averages write nothing, leaving the first feature as only an empty
		// properties object.
		pa.avgPoint(point);
		
		JSONObject gpsProp = new JSONObject();
		pa.avgTime(gpsProp);
		point.put(PROP, gpsProp);
		
		return featureCollection;
	}
	
	/**
	 * Works like nPolyObs, but also adds a Polygon feature built from the encoded string in cursor
	 * column 8, tagged with how it was obtained.
	 */
	public static boolean processObsPoly(Cursor cursor, Context c, String userID) throws LoginException {
		
		boolean ret = false;
		if (cursor.getString(5).equals(userID)) {
			try {
				String poly = cursor.getString(8);
				JSONObject polygon = new JSONObject();
				polygonPolyline(poly, POLYGON, polygon);
				
				JSONObject polProp = new JSONObject();
				polProp.put(OBT, OSM);
				polygon.put(PROP, polProp);
	
				JSONArray features = new JSONArray();
				JSONObject featureCollection = featColl(cursor, features, c);
				// Put after featColl returns, so the polygon follows the summary point and all
				// image features.
				features.put(polygon);
				ret = post(geoJFN(cursor), c, featureCollection.toString(4));
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			catch (ImageSendException e) {
				e.printStackTrace();
			}
		}
		else {
			ret = true;
		}
		return ret;
	}

	/**
	 * Each image adds its feature and feeds the averager before its file is posted. An upload
	 * failure therefore leaves earlier images already sent and stops the rest.
	 */
	private static void handleImages(Cursor cursor, JSONArray features, Context context, PropAvg pa) throws LoginException,
																						JSONException, ImageSendException {
		String oid = cursor.getString(0);
		Set<Image> img = image.get(oid);
		int cnt = 0;
		if(img != null) {
			for(Image imageF : img) {
				Log.d(IMG, " Adding data " + cnt);
				imageF.addData(features, pa);
				Log.d(IMG, " Adding image " + cnt);
				imageF.post(context);
				cnt++;
			}
		}
		else {
			Log.d(IMG, "No images for Observation ID " + oid);
		}
	}

	private static JSONObject props(Cursor cursor) throws JSONException {
		JSONObject properties = new JSONObject();
		
		final String oid = cursor.getString(0);
		Log.d("obsid", oid);
		List<ObservationResult> st = ores.get(oid);
		if(st != null) {
			Log.d("adding res", "" + st.size());
			ObservationResult[] orArr = st.toArray(new ObservationResult[st.size()]);
			// Sorted by ObservationResult's natural order, so the Decision array does not depend
			// on load order.
			Arrays.sort(orArr);
			JSONArray jArr = new JSONArray();
			for(ObservationResult or : orArr) {
				or.jsonProp(jArr);
			}
			properties.put(DEC, jArr);
		}
		if(wspList.contains(oid)) {
			properties.put("Wasp", waspD);
		}
		//set record note here.
		properties.put(NOTE, cursor.getString(4));
		// The manufacturer is prefixed only when the model does not already start with it: model
		// X1 from manufacturer acme becomes "ACME X1", while model "ACME X1" is kept as is.
		String mkM = Build.MODEL.toUpperCase();
		if(!mkM.startsWith(Build.MANUFACTURER.toUpperCase())) {
			mkM = Build.MANUFACTURER.toUpperCase() + " " + mkM;
		}
		properties.put(MKMOD, mkM);
		properties.put(OSVER, Build.VERSION.RELEASE);
		int cW = 0;
		int cH = 0;
		// Opens the default camera only to read its parameters, and releases it before returning.
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		// Keeps the size with the largest pixel area; 4000x3000 (12,000,000) wins over 4608x2592
		// (11,943,936).
		for(Camera.Size sz : parameters.getSupportedPictureSizes()) {
			if(sz.width * sz.height > cW * cH) {
				cW = sz.width;
				cH = sz.height;
			}
		}
		properties.put(IWIDTH, cW);
		properties.put(IHEIGHT, cH);
		properties.put(FLENGTH, parameters.getFocalLength());
		camera.release();
		return properties;
	}
	
	/**
	 * The input is a count n followed by n "a:b" tokens, and tokens 1 to n become coordinates.
	 * type is compared by reference, so only the POLYGON constant gives a ring closed by repeating
	 * token 1. For example, "3 1:2 3:4 5:6" gives [[[1,2],[3,4],[5,6],[1,2]]].
	 */
	public static void polygonPolyline(String polygon, final String type, JSONObject feature) throws JSONException {
	
		// Tokens after the nth are ignored, and a count larger than the number of tokens throws
		// ArrayIndexOutOfBoundsException.
		String[] str = polygon.split(" ");
		int n = Integer.parseInt(str[0]);
		StringBuilder sb = new StringBuilder("[");
		// For any other type, "2 1:2 3:4" gives the plain list [[1,2],[3,4]] with no closing
		// point.
		if(type == POLYGON) {
			sb.append('[');
		}
		for(int i = 1; i <= n; i++) {
			sb.append('[');
			String[] crd = str[i].split(":");
			sb.append(crd[0]);
			sb.append(',');
			sb.append(crd[1]);
			sb.append(']');
			if(i != n) {
				sb.append(',');
			}
		}
		if(type == POLYGON) {
			// When the string holds only the count, the polygon becomes [[]].
			if(str.length > 1) {
				sb.append(",[");
				String[] crd = str[1].split(":");
				sb.append(crd[0]);
				sb.append(',');
				sb.append(crd[1]);
				sb.append("]]");
			}
			else {
				sb.append(']');
			}
		}
		sb.append("]");
		feature.put(TYPE, FEAT);
		
		JSONObject poly = new JSONObject();
		poly.put(TYPE, type);
		// The coordinates were copied as raw text, and parsing here turns the built text into
		// nested JSON arrays.
		JSONArray jsO = new JSONArray(sb.toString());
		poly.put(COORD, jsO);
		feature.put(GEOMETRY, poly);
	}
	
	public static void pointGeo(JSONObject feature, double lat, double lon) throws JSONException {
		feature.put(TYPE, FEAT);
		JSONObject point = new JSONObject();
		point.put(TYPE, POINT);
		// GeoJSON puts longitude first, so lat 53.3 with lon -6.2 gives [-6.2,53.3].
		point.put(COORD, new JSONArray("[" + lon + "," + lat + "]"));
		feature.put(GEOMETRY, point);
	}

	/**
	 * Returns the loginurl key from the jsonurl.properties asset, or null when the key is absent.
	 */
	public static String loginURL(Context c) throws IOException {
		InputStream inputStream = c.getAssets().open("jsonurl.properties");
		Properties properties = new Properties();
		properties.load(inputStream);

		String url = properties.getProperty("loginurl");
		inputStream.close();
		return url;
	}
	
	/**
	 * Reads the whole reply, and a JSON object counts as success. A non-JSON reply throws
	 * LoginException unless it contains the endpoint-missing message, which is accepted.
	 */
	public static void handleRes(URLConnection conn) throws IOException, LoginException {

		BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		StringBuilder sb = new StringBuilder();
		String newLine;
		while((newLine=br.readLine())!=null)
			sb.append(newLine);
		br.close();
		String res = sb.toString();
		try {
			new JSONObject(res);
		}
		catch (JSONException e) {
			Log.d("rec", res);
			if(!res.trim().contains("NO PC-API endpoint at this URL")) {
				throw new LoginException();
			}
			
		}
		Log.d("response", res);
	}
	
	/**
	 * Returns true only after the upload, the reply check and the local append all succeed. I/O,
	 * key-management and algorithm failures return false, a LoginException from the reply
	 * propagates, and export errors do not change the result.
	 */
	public static boolean post(String hn, Context c, String json) throws LoginException {
		boolean ret = false;
		try {
			URLConnection conn = COBWEBMainActivity.connect(c, hn, "anonurl", "uploadurl", true);
			PrintWriter pw = new PrintWriter(conn.getOutputStream());
			pw.println(json);
			pw.flush();
			Log.d("response", hn);
			pw.close();
			// The reply is checked before the local copy is written, so a rejected upload is never
			// appended.
			handleRes(conn);			
			File f = new File(FILE_LOC);
			PrintWriter pw1 = new PrintWriter(new FileWriter(f, true));
			pw1.println(json);
			pw1.flush();
			pw1.close();
			
			sqlExport(hn, c);
			ret = true;
			
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		catch (KeyManagementException e) {
			e.printStackTrace();
		}
		
		return ret;
	}


	/**
	 * Asks for an export of the uploaded name and writes no body; every failure, LoginException
	 * included, is only logged.
	 */
	private static void sqlExport(String hn, Context c) {
		try {
			URLConnection conn = COBWEBMainActivity.connect(c, hn, "anonexport", "uploadexport", false);
			handleRes(conn);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (KeyManagementException e) {
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		catch (LoginException e) {
			e.printStackTrace();
		}
	}

}
