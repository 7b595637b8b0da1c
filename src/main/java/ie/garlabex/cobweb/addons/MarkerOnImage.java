/*
 * Shows the photo at the FileLocation extra and lets the user mark one point on it. Touches set
 * the shared x and y, which the MarkedPoint overlay reads to draw a dot. The button returns the
 * point only after one has been set.
 */
package ie.garlabex.cobweb.addons;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ie.garlabex.cobweb.flooding.R;

import java.util.Locale;

/**
 * Lets the user mark one point on an image, as PolylineOnImage traces a line. It returns the
 * point as "x,y" in whole screen pixels, with the image path.
 */
public class MarkerOnImage extends Activity {

	private String locationForPhoto;
	/**
	 * A value of -1 means no point has been marked yet; the button and onDraw both test for it.
	 */
	private int x = -1, y = -1;
	private MarkedPoint preview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocaleUtil.maintainLocale(this);
		setContentView(R.layout.mark_image);

		Bundle b = getIntent().getExtras();
		// Both extras must be present: a missing OPTION makes toLowerCase throw further down.
		locationForPhoto = b.getString("FileLocation");
		String option = b.getString("OPTION");

		((ImageView) findViewById(R.id.imageView1)).setImageBitmap(BitmapFactory.decodeFile(locationForPhoto));
		preview = new MarkedPoint(this);
		((RelativeLayout) findViewById(R.id.SurfaceAreaOfMarkedImage)).addView(preview);

		TextView tv = (TextView) findViewById(R.id.MarkerForFlood);
		tv.setText(tv.getText() + " " + option.toLowerCase(Locale.getDefault()));

		findViewById(R.id.MarkImageHere).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pressButtonToStorePoint();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleUtil.maintainLocale(this);
	}

	/** Nothing is returned until a point has been marked. */
	private void pressButtonToStorePoint() {
		if (x == -1) {
			return;
		}
		// The extra is added to the intent that started this screen, and that intent is returned,
		// so the caller gets FileLocation back along with the marker.
		getIntent().putExtra("Marker", x + "," + y);
		setResult(RESULT_OK, getIntent());
		finish();
	}

	// The last touch is the mark, in raw screen coordinates as PolylineOnImage takes them
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// Move events also update the point, so dragging slides the mark and lifting the finger
		// leaves it where it is.
		if (me.getAction() == MotionEvent.ACTION_DOWN || me.getAction() == MotionEvent.ACTION_MOVE) {
			x = (int) me.getRawX();
			y = (int) me.getRawY();
			preview.invalidate();
		}
		return true;
	}

	class MarkedPoint extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		MarkedPoint(Context context) {
			super(context);
			paint.setColor(Color.RED);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (x != -1) {
				int[] origin = new int[2];
				getLocationOnScreen(origin);
				// Screen coordinates are shifted into view coordinates by the view's position on
				// screen. For example, a touch at (300, 500) over a view placed at (0, 200) draws
				// a 20-pixel circle at (300, 300).
				canvas.drawCircle(x - origin[0], y - origin[1], 20, paint);
			}
		}
	}
}
