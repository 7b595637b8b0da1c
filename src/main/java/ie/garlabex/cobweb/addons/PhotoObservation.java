/*
 * Builds a read-only view of one stored observation from three DatabaseHelper reads. The answers
 * are gathered first, then the observation row fills the text, then each stored image path becomes
 * an ImageView. The share button passes the same oid to Comms.sendObs.
 */
package ie.garlabex.cobweb.addons;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ie.garlabex.cobweb.DatabaseHelper;
import ie.garlabex.cobweb.flooding.R;
import ie.garlabex.cobweb.wifi.Comms;

/**
 * Shows one stored observation (extra "OID"): its answers, note, time, place and photos, with a
 * control that shares it with a nearby phone.
 */
public class PhotoObservation extends Activity implements View.OnClickListener {

	String oid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocaleUtil.maintainLocale(this);
		setContentView(R.layout.activity_po);
		oid = getIntent().getStringExtra("OID");
		findViewById(R.id.share_button).setOnClickListener(this);

		DatabaseHelper db = new DatabaseHelper(this);
		StringBuilder answers = new StringBuilder();
		Cursor cur = db.resSel();
		// resSel returns every answer, so they are filtered here by oid and joined with ", ". For
		// example, two answers "a" and "b" give "a, b".
		while (!cur.isAfterLast()) {
			if (cur.getString(0).equals(oid)) {
				answers.append(answers.length() > 0 ? ", " : "").append(cur.getString(2));
			}
			cur.moveToNext();
		}
		cur = db.selectObs(oid);
		// If no observation row exists, the text keeps its layout default.
		if (!cur.isAfterLast()) {
			((TextView) findViewById(R.id.text)).setText(getString(R.string.nature_of_observation) + ": " + answers
					+ "\n" + getString(R.string.note) + ": " + cur.getString(0)
					+ "\n" + getString(R.string.time) + ": " + cur.getString(5)
					+ "\n" + getString(R.string.gpsText) + ": " + cur.getDouble(2) + ", " + cur.getDouble(3));
		}
		LinearLayout photos = (LinearLayout) findViewById(R.id.photoScrollView);
		cur = db.selectImage(oid);
		while (!cur.isAfterLast()) {
			ImageView iv = new ImageView(this);
			iv.setAdjustViewBounds(true);
			// Column 5 of selectImage is the file path, and it is decoded at full size.
			iv.setImageBitmap(BitmapFactory.decodeFile(cur.getString(5)));
			iv.setContentDescription(cur.getString(5));
			photos.addView(iv);
			cur.moveToNext();
		}
		// The helper is closed only after all three reads are done.
		db.close();
	}

	@Override
	public void onClick(View v) {
		Comms.sendObs(oid, this);
	}
}
