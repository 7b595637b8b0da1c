/*
 * Runs a loop of photo capture for one option. onCreate opens the camera at once, and
 * onActivityResult then chains the marker and line screens as the mode requires. keepPhoto records
 * the finished photo into parallel maps keyed by its path, and finishGroup turns those maps into
 * matching key and value arrays. The path, shot and marker fields hold the one photo in progress,
 * so only one photo is handled at a time.
 */
package ie.garlabex.cobweb.addons;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ie.garlabex.cobweb.Utility;
import ie.garlabex.cobweb.flooding.R;
import ie.garlabex.cobweb.location.GPSTracker;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Takes the photos of one picture task. Each photo goes through the checked camera, then the
 * marker and/or line screens that the mode asks for (0 plain, 1 marker, 2 line, 3 both); the
 * result holds every photo's data keyed by its path, as PhotoData reads it.
 */
public class PhotoGroupActivity extends Activity implements View.OnClickListener {

	private static final int CAMERA = 1, MARK = 2, LINE = 3;
	/**
	 * This value is stored when the camera result carries no temperature or pressure reading.
	 */
	private static final double NONE = -1000;

	private int mode;
	private String option;

	// the photo being taken, kept only once every step of the mode is done
	private String path;
	private Intent shot;
	private String marker;

	/**
	 * Insertion order is kept, so keys and values stay aligned and photos stay in the order they
	 * were taken. The lines and markers maps only get entries for photos that went through those
	 * screens.
	 */
	private final Map<String, String> lines = new LinkedHashMap<String, String>();
	private final Map<String, String> markers = new LinkedHashMap<String, String>();
	private final Map<String, String> times = new LinkedHashMap<String, String>();
	private final Map<String, String> vas = new LinkedHashMap<String, String>();
	private final Map<String, String> gps = new LinkedHashMap<String, String>();
	private final Map<String, String> comps = new LinkedHashMap<String, String>();
	private final Map<String, Double> temps = new LinkedHashMap<String, Double>();
	private final Map<String, Double> pressures = new LinkedHashMap<String, Double>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocaleUtil.maintainLocale(this);
		setContentView(R.layout.activity_photo);
		mode = getIntent().getIntExtra("MODE", 0);
		option = getIntent().getStringExtra("OPTION");
		findViewById(R.id.take_photo_button).setOnClickListener(this);
		findViewById(R.id.submit_photo_button).setOnClickListener(this);
		showCount();
		takePhoto();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.take_photo_button) {
			takePhoto();
		} else {
			finishGroup();
		}
	}

	/**
	 * The count uses times, because keepPhoto adds one entry there for every photo it keeps.
	 */
	private void showCount() {
		((TextView) findViewById(R.id.text)).setText(getString(R.string.addPhot, times.size()));
	}

	private void takePhoto() {
		try {
			File file = Utility.createImageFile(this, "");
			// When no file could be made, no camera is started and path keeps its previous value.
			if (file == null) {
				return;
			}
			path = file.getAbsolutePath();
			Intent camera = new Intent(this, QualityControlledCamera.class);
			camera.putExtra("FileLocation", path);
			startActivityForResult(camera, CAMERA);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Starts the screen that marks the photo, with the option it is marked for. */
	private void mark(Class<? extends Activity> screen, int requestCode) {
		Intent intent = new Intent(this, screen);
		intent.putExtra("FileLocation", path);
		intent.putExtra("OPTION", option);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera or mark drops the photo being taken.
		if (resultCode != RESULT_OK) {
			// A cancelled mark deletes the photo too. In mode 3, for example, cancelling the
			// marker drops the whole shot and nothing of it is kept.
			new File(path).delete();
			return;
		}
		if (requestCode == CAMERA) {
			// The camera result is kept for its sensor extras. The marker is reset so a marker
			// from the previous photo is never carried over.
			shot = data;
			marker = null;
			if (mode == 1 || mode == 3) {
				mark(MarkerOnImage.class, MARK);
				return;
			}
		} else if (requestCode == MARK) {
			marker = data.getStringExtra("Marker");
		} else if (requestCode == LINE) {
			lines.put(path, data.getStringExtra("Polyline"));
		}
		// The chain of screens per mode: 0 keeps the photo straight away; 1 goes camera, then
		// marker, then keep; 2 goes camera, then line, then keep; 3 goes camera, then marker, then
		// line, then keep.
		if ((mode == 2 || mode == 3) && requestCode != LINE) {
			mark(PolylineOnImage.class, LINE);
			return;
		}
		keepPhoto();
	}

	private void keepPhoto() {
		// The time has milliseconds and a numeric zone offset such as +0000.
		times.put(path, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()));
		GPSTracker.addToMap(path, gps);
		if (marker != null) {
			markers.put(path, marker);
		}
		vas.put(path, shot.getStringExtra("VA"));
		comps.put(path, shot.getStringExtra("COMPS"));
		temps.put(path, shot.getDoubleExtra("AmTmp", NONE));
		pressures.put(path, shot.getDoubleExtra("Pressure", NONE));
		showCount();
	}

	private void finishGroup() {
		// With no photo kept, the group ends as cancelled.
		if (times.isEmpty()) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Intent data = new Intent();
		data.putExtra("paths", times.keySet().toArray(new String[0]));
		put(data, "line_keys", "line_vals", lines);
		put(data, "marker_keys", "marker_vals", markers);
		put(data, "Time_Key", "Time_Val", times);
		put(data, "VA_Key", "VA_Val", vas);
		put(data, "GPS_Key", "GPS_Val", gps);
		put(data, "C_Key", "C_Val", comps);
		putReadings(data, "TmpK", "TmpV", temps);
		putReadings(data, "PrsK", "PrsV", pressures);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Both arrays come from the same map, so index i of the keys array pairs with index i of the
	 * values array.
	 */
	private static void put(Intent data, String keys, String vals, Map<String, String> map) {
		data.putExtra(keys, map.keySet().toArray(new String[0]));
		data.putExtra(vals, map.values().toArray(new String[0]));
	}

	/**
	 * The readings are unboxed into a double[] for the intent; none is null, because
	 * getDoubleExtra always returns a number.
	 */
	private static void putReadings(Intent data, String keys, String vals, Map<String, Double> map) {
		double[] values = new double[map.size()];
		int i = 0;
		for (double v : map.values()) {
			values[i++] = v;
		}
		data.putExtra(keys, map.keySet().toArray(new String[0]));
		data.putExtra(vals, values);
	}
}
