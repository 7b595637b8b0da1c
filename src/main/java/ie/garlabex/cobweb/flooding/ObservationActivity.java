/*
 * Runs the steps of one flood observation as described by a Configuration that Gson parses from a
 * raw JSON resource. onCreate starts the first step. After that, each OK activity result goes
 * either to Task.pol2Add as polygon data or into a new PhotoData handed back to the Configuration.
 * Dialog clicks also go to the Configuration, together with the results queue. store writes
 * everything to the database on a worker thread and then closes the activity.
 */
package ie.garlabex.cobweb.flooding;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.google.gson.Gson;

import ie.garlabex.cobweb.DatabaseHelper;
import ie.garlabex.cobweb.Observation;
import ie.garlabex.cobweb.ObservationResult;
import ie.garlabex.cobweb.PhotoData;
import ie.garlabex.cobweb.config.Configuration;
import ie.garlabex.cobweb.config.Task;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class ObservationActivity extends Activity implements DialogInterface.OnClickListener{
	/**
	 * Observations waiting to be written; store adds one and clears the list after writing.
	 */
	private List<Observation> list;
	private Queue<ObservationResult> results;
	PhotoData pd;
	HashMap<String, String> polyLine;
	/**
	 * Filled by Task.pol2Add and written with every observation in store, then cleared.
	 */
	Map<String, String> pGon;
	String oid;
	String userID;
	Configuration conf;
	ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_observation);
		
		list = new ArrayList<Observation>();
		pGon = new HashMap<String, String>();
		results = new LinkedList<ObservationResult>();
		
		// The starting intent must carry extras holding "OID" and "UserID".
		Bundle data = getIntent().getExtras();
		oid = data.getString("OID");
		userID = data.getString("UserID");
		
		SharedPreferences preferences = getSharedPreferences("COBWEB",
				Activity.MODE_PRIVATE);
		String lng = preferences.getString("lang", null);
		int fo = R.raw.flood_options;
		// When the lang preference is "cy", the alternate options resource is used; any other
		// value or no value uses the default.
		if (lng != null && lng.equals("cy"))
			fo = R.raw.flood_options_cy;
		
		Gson gson = new Gson();
		conf = gson.fromJson(
				new BufferedReader(new InputStreamReader(getResources()
						.openRawResource(fo))), Configuration.class);
		conf.handleFirst(this);
	}
	
	/**
	 * Results of activities started by the configured tasks are gathered here
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// A result that pol2Add accepts is stored only in pGon and does not replace pd or
			// advance the configuration.
			if (Task.pol2Add(requestCode, pGon, oid, data)) {
				return;
			}
			// Each accepted result replaces pd, so store uses the PhotoData from the most recent
			// non-polygon result.
			pd = new PhotoData(list, results, oid, userID, data);
			conf.actResult(this, requestCode);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.observation, menu);
		return true;
	}

	public void store(String note){
		final Activity activity = this;
		new Thread() {
			@Override
			public void run() {
				Log.d("store", "Data Stored");
				list.add(new Observation(pd, note));
				// Resets the queue from a worker thread; onClick passes whichever queue is current
				// to conf.clicked.
				results = new LinkedList<ObservationResult>();
				DatabaseHelper db = new DatabaseHelper(activity);
				for (Observation obs : list) {
					obs.storeDB(db);
					obs.storePoly(db, pGon);
				}
				list.clear();
				pGon.clear();
				db.close();
				// Finishing from the worker ends the activity only after every observation and its
				// polygon entries are written and the database is closed.
				activity.finish();
			}
		}.start();
	}
	
	/**
	 * @param dialog - Reference to an interface for classes that deal with pop-up dialogs.
	 * @param which - ID of the button that was clicked.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		conf.clicked(results, which, this);
	}
}
