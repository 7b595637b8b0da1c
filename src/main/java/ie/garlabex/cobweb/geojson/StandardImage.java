/*
 * Holds one image row from the database and turns it into a GeoJSON point feature plus an upload
 * of its file. The constructor parses the cursor columns once. addData builds the feature, feeds
 * the PropAvg averager and appends the feature, and post sends the file bytes under the file's
 * base name and checks the reply. Equality and hashing use the full file path.
 */
package ie.garlabex.cobweb.geojson;

import android.content.Context;
import android.database.Cursor;

import ie.garlabex.cobweb.flooding.COBWEBMainActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandardImage implements Image {

	String fileN;
	String timeS;
	boolean hVA;
	int x, y;
	double vaH;
	double vaV;
	double lat;
	double lon;
	double acc;
	String lServ;
	String recID;
	String cmpS;
	Double tmp;
	Double pres;
	
	/**
	 * Column 3 holds an optional marker "x,y" ("120,45" gives x 120, y 45), and column 4 holds the
	 * view angles "h,v". A null column 3 leaves hVA false and x, y at 0.
	 */
	public StandardImage(Cursor c) {
		fileN = c.getString(1);
		timeS = c.getString(2);
		String mkr = c.getString(3);
		if(mkr != null) {
			hVA = true;
			String[] str = mkr.split(",");
			x = Integer.parseInt(str[0]);
			y = Integer.parseInt(str[1]);
		}
		String[] str = c.getString(4).split(",");
		vaH = Double.parseDouble(str[0]);
		vaV = Double.parseDouble(str[1]);
		lat = c.getDouble(5);
		lon = c.getDouble(6);
		acc = c.getDouble(7);
		lServ = c.getString(8);
		recID = c.getString(9);
		cmpS = c.getString(10);
		// Temperature and pressure stay null for SQL NULL columns, so addData omits them rather
		// than writing 0.
		tmp = c.isNull(11) ? null : c.getDouble(11);
		pres = c.isNull(12) ? null : c.getDouble(12);
	}

	private static final String	XVAL		= "X Value";
	private static final String	YVAL		= "Y Value";
	private static final String	VA			= "View Angle";
	private static final String	AZIMUTH		= "Azimuth";
	private static final String	PITCH		= "Pitch";
	private static final String	ROLL		= "Roll";
	private static final String	COMP		= "Compass";
	private static final String	HOR			= "Horizontal";
	private static final String	VER			= "Vertical";
	private static final String	MARKER		= "Marker";
	private static final String	RID			= "Record ID";
	private static final String	FILE_N		= "File Name";
	private static final String TEMP		= "Temperature";
	private static final String PRESS		= "Pressure";
	
	@Override
	public JSONObject addData(JSONArray features, PropAvg pa) throws JSONException {
		JSONObject object = null;
		try {
			JSONObject point = new JSONObject();
			GeoJSONHelper.pointGeo(point, lat, lon);
			
			object = new JSONObject();
			point.put(GeoJSONHelper.PROP, object);
			
			object.put(FILE_N, sFln());
			object.put(GeoJSONHelper.TS, timeS);
			// timeS must match yyyy-MM-dd'T'HH:mm:ss.SSSZ; otherwise the ParseException makes the
			// method return null, and the point is never added to features.
			pa.add(timeS, lat, lon);
			if(hVA) {
				JSONObject mrk = new JSONObject();
				mrk.put(XVAL, x);
				mrk.put(YVAL, y);
				object.put(MARKER, mrk);
			}

			JSONObject va = new JSONObject();
			va.put(HOR, vaH);
			va.put(VER, vaV);
			object.put(VA, va);
			object.put(RID, recID);
			object.put(GeoJSONHelper.LSRV, lServ);
			object.put(GeoJSONHelper.ACC, acc);
			// The compass text holds three space-separated angles in radians, converted to
			// degrees; "1.5707963 0 0" gives an azimuth of about 90.
			String[] cmpV = cmpS.split(" ");
			JSONObject compass = new JSONObject();
			compass.put(AZIMUTH, Math.toDegrees(Double.parseDouble(cmpV[0])));
			compass.put(PITCH, Math.toDegrees(Double.parseDouble(cmpV[1])));
			compass.put(ROLL, Math.toDegrees(Double.parseDouble(cmpV[2])));
			object.put(COMP, compass);
			features.put(point);
			if(tmp != null) {
				object.put(TEMP, tmp);
			}
			if(pres != null) {
				object.put(PRESS, pres);
			}
		}
		catch (ParseException e) {
			e.printStackTrace();
			object = null;
		}
		return object;
	}

	@Override
	public void post(Context context) throws LoginException, ImageSendException {
		try {
			String sFn = sFln();
			URLConnection conn = COBWEBMainActivity.connect(context, sFn, "anonurl", "uploadurl", true);
			File file = new File(fileN);
			FileInputStream imageInFile = new FileInputStream(file);
			// The whole file is loaded into memory at once, sized from its length, before being
			// written to the connection.
			byte imageData[] = new byte[(int) file.length()];
			imageInFile.read(imageData);
			imageInFile.close();
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.write(imageData);
			dos.flush();
			dos.close();

			GeoJSONHelper.handleRes(conn);

		}
		catch (IOException e) {
			e.printStackTrace();
			throw new ImageSendException(); 
		}
		catch (KeyManagementException e) {
			e.printStackTrace();
			throw new ImageSendException(); 
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new ImageSendException(); 
		}
	}
	
	/**
	 * Two standard images are equal when their full file paths match.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof StandardImage))
			return false;
		StandardImage pi = (StandardImage) o;
		return pi.fileN.equals(fileN);
	}
	
	@Override
	public int hashCode() {
		return fileN.hashCode();
	}

	/**
	 * Returns the base name after the last slash, so "/sdcard/Pictures/img.jpg" gives "img.jpg"; a
	 * path with no slash is returned whole.
	 */
	private String sFln() {
		return fileN.substring(fileN.lastIndexOf('/') + 1);
	}
	
}
