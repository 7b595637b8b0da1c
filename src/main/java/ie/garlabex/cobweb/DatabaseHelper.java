/*
 * Keeps the app's local SQLite store of flood reports in three tables linked by oid: observations,
 * their images and their answers. An observation row is created by insertObs with only its id and
 * user, and is filled in later by updateObs and updatePolygon. Image rows are inserted with their
 * location, then completed one column at a time, matched by file path, as each sensor value
 * arrives. Every read goes through query, so each cursor comes back already positioned.
 * noLineImage and lineImage split the images by whether they carry a polyline.
 */
package ie.garlabex.cobweb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local store: observations, their images and their answers, one table each. Every read
 * returns its cursor already on the first row (after the end when there is none), since callers
 * walk it with isAfterLast and moveToNext.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "cobweb.db";
	/**
	 * SQLiteOpenHelper runs onCreate only for a new file and runs onUpgrade only when this number
	 * rises; onUpgrade here leaves the existing tables as they are.
	 */
	private static final int DB_VERSION = 1;

	private static final String OBS = "observation";
	private static final String IMG = "image";
	private static final String RES = "result";

	// Image columns in the order that StandardImage reads them; PolyImage adds the polyline.
	private static final String IMG_COLS = "oid, path, time, marker, va, lat, lng, acc, loc_service, uuid, compass, temperature, pressure";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The upload reads observations whole: 0 oid, 4 note, 5 userID, 8 polygon.
		db.execSQL("CREATE TABLE " + OBS + " (oid TEXT PRIMARY KEY, lat REAL, lng REAL, acc REAL, note TEXT,"
				+ " user_id TEXT, time TEXT, created TEXT DEFAULT CURRENT_TIMESTAMP, polygon TEXT)");
		// The image table has no key, so two rows can share a path, and each path-based update
		// then changes both rows.
		db.execSQL("CREATE TABLE " + IMG + " (uuid TEXT, path TEXT, oid TEXT, time TEXT, marker TEXT, va TEXT,"
				+ " lat REAL, lng REAL, acc REAL, loc_service TEXT, compass TEXT, temperature REAL, pressure REAL, polyline TEXT)");
		// One row per answer, so an oid can have several rows; resSel returns them in the order
		// they were inserted.
		db.execSQL("CREATE TABLE " + RES + " (oid TEXT, state INTEGER, option TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Only oid and user_id are set here; lat, lng, acc, time and note stay null until updateObs
	 * runs. Because oid is the primary key, a second insert with the same oid is rejected, and
	 * SQLiteDatabase.insert then returns -1 instead of throwing.
	 */
	public void insertObs(String oid, String userID) {
		ContentValues cv = new ContentValues();
		cv.put("oid", oid);
		cv.put("user_id", userID);
		getWritableDatabase().insert(OBS, null, cv);
	}

	/**
	 * This matches by oid, so it changes nothing, and reports no error, if insertObs has not run
	 * first for that oid.
	 */
	public void updateObs(String oid, double lat, double lng, double acc, String time, String note) {
		ContentValues cv = new ContentValues();
		cv.put("lat", lat);
		cv.put("lng", lng);
		cv.put("acc", acc);
		cv.put("time", time);
		cv.put("note", note);
		getWritableDatabase().update(OBS, cv, "oid = ?", new String[] { oid });
	}

	public void updatePolygon(String oid, String polygon) {
		ContentValues cv = new ContentValues();
		cv.put("polygon", polygon);
		getWritableDatabase().update(OBS, cv, "oid = ?", new String[] { oid });
	}

	public void insertImageTable(String uuid, String path, String oid, String time, double lat, double lng,
			double acc, String locService) {
		// A null polyline puts the row in noLineImage and keeps it out of lineImage.
		insertImagePoly(uuid, path, oid, time, null, lat, lng, acc, locService);
	}

	public void insertImagePoly(String uuid, String path, String oid, String time, String polyline, double lat,
			double lng, double acc, String locService) {
		ContentValues cv = new ContentValues();
		cv.put("uuid", uuid);
		cv.put("path", path);
		cv.put("oid", oid);
		cv.put("time", time);
		cv.put("polyline", polyline);
		cv.put("lat", lat);
		cv.put("lng", lng);
		cv.put("acc", acc);
		cv.put("loc_service", locService);
		getWritableDatabase().insert(IMG, null, cv);
	}

	/** Sets one column of the image stored under this path. */
	private void updateImage(String path, String column, Object value) {
		// The column name is joined into the SQL text, so it must be one of the fixed names passed
		// by the wrappers below; the value and the path are bound as arguments. A path with no row
		// updates nothing.
		getWritableDatabase().execSQL("UPDATE " + IMG + " SET " + column + " = ? WHERE path = ?", new Object[] { value, path });
	}

	public void updateImageMarker(String path, String marker) {
		updateImage(path, "marker", marker);
	}

	public void updateVA(String path, String va) {
		updateImage(path, "va", va);
	}

	public void updateComp(String path, String compass) {
		updateImage(path, "compass", compass);
	}

	public void updateTemp(String path, double temperature) {
		updateImage(path, "temperature", temperature);
	}

	public void updatePressure(String path, double pressure) {
		updateImage(path, "pressure", pressure);
	}

	public void insertRes(String oid, int state, String option) {
		ContentValues cv = new ContentValues();
		cv.put("oid", oid);
		cv.put("state", state);
		cv.put("option", option);
		getWritableDatabase().insert(RES, null, cv);
	}

	private Cursor query(String sql, String... args) {
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		// The cursor is handed to the caller unclosed.
		c.moveToFirst();
		return c;
	}

	/** Every answer in the order given: 0 oid, 1 state, 2 option. */
	public Cursor resSel() {
		return query("SELECT oid, state, option FROM " + RES + " ORDER BY rowid");
	}

	public Cursor noLineImage() {
		// The columns follow IMG_COLS, so the indices run from 0 for oid to 12 for pressure.
		return query("SELECT " + IMG_COLS + " FROM " + IMG + " WHERE polyline IS NULL ORDER BY rowid");
	}

	public Cursor lineImage() {
		// The polyline is appended after IMG_COLS, so it is read at index 13.
		return query("SELECT " + IMG_COLS + ", polyline FROM " + IMG + " WHERE polyline IS NOT NULL ORDER BY rowid");
	}

	/** 0 lat, 1 lng, 2 oid. */
	public Cursor selectLocations() {
		return query("SELECT lat, lng, oid FROM " + OBS + " ORDER BY rowid");
	}

	/** Every observation as the upload reads it: 0 oid, 4 note, 5 userID, 8 polygon. */
	public Cursor selectAllObs() {
		// The indices come from the column order in CREATE TABLE: oid 0, lat 1, lng 2, acc 3, note
		// 4, user_id 5, time 6, created 7, polygon 8. A new column must go after polygon, or these
		// indices shift.
		return query("SELECT * FROM " + OBS + " ORDER BY rowid");
	}

	/** 0 note, 1 oid, 2 lat, 3 lng, 4 accuracy, 5 time, 6 polygon, 7 userID. */
	public Cursor selectObs(String oid) {
		return query("SELECT note, oid, lat, lng, acc, time, polygon, user_id FROM " + OBS + " WHERE oid = ?", oid);
	}

	/**
	 * The images of one observation as PhotoSend reads them: 0 time, 1 place, 2 observer, 3 view
	 * angles, 4 polyline, 5 path, 6 marker, 7 lat, 8 lng, 9 accuracy, 10 uuid, 11 location service.
	 */
	public Cursor selectImage(String oid) {
		// The LEFT JOIN keeps images whose observation row is missing, with a null observer. The
		// place column joins lat and lng with a space, so 53.3 and -6.2 give "53.3 -6.2".
		return query("SELECT i.time, i.lat || ' ' || i.lng, o.user_id, i.va, i.polyline, i.path, i.marker,"
				+ " i.lat, i.lng, i.acc, i.uuid, i.loc_service FROM " + IMG + " i LEFT JOIN " + OBS
				+ " o ON o.oid = i.oid WHERE i.oid = ? ORDER BY i.rowid", oid);
	}
}
