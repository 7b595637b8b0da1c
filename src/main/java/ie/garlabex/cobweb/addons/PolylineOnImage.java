/*
 * An activity that shows a photo from the "FileLocation" extra, lets the user trace a freehand
 * line over it, and returns the traced points. Move events append raw screen coordinates to a
 * fixed 400-slot array in which -1 marks unused slots. Each append redraws the whole line on a
 * transparent SurfaceView layered above the image. Reset fills the array with -1 again and clears
 * the surface. Submit joins the points into a count-prefixed string, puts it and the file location
 * on the launching intent, and finishes with RESULT_OK.
 */
package ie.garlabex.cobweb.addons;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class PolylineOnImage extends Activity implements View.OnTouchListener {

	private File file;
	private ImageView putPictureInToBeMarked;
	private RelativeLayout mainPage;
	private Button submitPoints;
	private Button reset;
	private MarkedPoint preview = null;
	/**
	 * Each row is an x,y pair; an x of -1 ends the recorded points, which is why every slot is
	 * refilled with -1 before drawing starts and on reset.
	 */
	private int lineToBeDrawn[][] = new int[400][2];
	/**
	 * Index of the next free slot, which is also the number of points recorded so far.
	 */
	private int currentPosition = 0;
	/**
	 * Set on submit so onTouchEvent stops recording.
	 */
	private boolean submitPointsFlag = false;
	private String locationForPhoto;
	
	//The polyline will be drawn for this option
	String option;

	@Override
	public void onCreate(Bundle savedInstanceStateBundle) {

		super.onCreate(savedInstanceStateBundle);

		// Make sure text is in correct language
		LocaleUtil.maintainLocale(this);

		setContentView(rVal("layout", "draw_poly_image"));

		mainPage = (RelativeLayout) findViewById(rVal("id","SurfaceAreaOfPolyImage"));

		preview = new MarkedPoint(this);
		preview.getHolder().setFormat(PixelFormat.TRANSLUCENT);

		preview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mainPage.addView(preview);

		// Must run before any touch, since both the drawing and the submit loops stop at the first
		// -1.
		for (int i = 0; i < 400; i++) {
			lineToBeDrawn[i][0] = -1;
			lineToBeDrawn[i][1] = -1;
		}

		putPictureInToBeMarked = (ImageView) findViewById(rVal("id","imageView1"));

		Bundle b = getIntent().getExtras();
		locationForPhoto = b.getString("FileLocation");
		option = b.getString("OPTION");

		Log.d("Setting up button Poly ", "MyMarker");
		submitPoints = (Button) findViewById(rVal("id","PolyImageHere"));

		submitPoints.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitPointsFlag = true;
				pressButtonToStorePoints(v);
			}
		});

		reset = (Button) findViewById(rVal("id", "Reset"));
		reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pressButtonToReset(v);
			}
		});

		RelativeLayout v = (RelativeLayout) findViewById(rVal("id", "AreaOfPolyImage"));
		// onTouch returns performClick's result; when no click listener runs it returns false, so
		// the touch is not consumed and can reach the activity's onTouchEvent, which records
		// points.
		v.setOnTouchListener(this);

		//Add image to be drawn on
		setImage();

		TextView tv = (TextView) findViewById(rVal("id", "PolyForFlood"));
		tv.setText(tv.getText() + " " + option.toLowerCase(Locale.getDefault()));

	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleUtil.maintainLocale(this);
	}

	private int rVal(String t,String var) {
		// Looks resources up by name at runtime; returns 0 when no resource of that type and name
		// exists.
		return getResources().getIdentifier(var, t, getPackageName());
	}

	/**
	 * Take photo from file location and make smaller 
	 * @param f image file
	 * @return the scaled bitmap, or null if the file could not be read
	 */
	public Bitmap decodeFile(File f) {
		Bitmap b = null;

		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only outWidth and outHeight, without allocating pixels.
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int IMAGE_MAX_SIZE = 900; // maximum dimension limit
			int scale = 1;
			if (o.outHeight > IMAGE_MAX_SIZE || o.outWidth > IMAGE_MAX_SIZE) {
				// Example: a largest side of 3000 gives 900/3000 = 0.3, and log(0.3)/log(0.5) =
				// 1.74 rounds to 2, so scale is 4 and the image decodes with a largest side of
				// 750.
				scale = (int) Math.pow(
						2,
						(int) Math.round(Math.log(IMAGE_MAX_SIZE
								/ (double) Math.max(o.outHeight, o.outWidth))
								/ Math.log(0.5)));
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		} catch (IOException e) {
			// On a read failure b stays null and null is returned.
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Restart drawing polyline again
	 * @param v View clicked on
	 */
	public void pressButtonToReset(View v) {
		for (int i = 0; i < 400; i++) {
			lineToBeDrawn[i][0] = -1;
			lineToBeDrawn[i][1] = -1;
		}
		currentPosition = 0;
		preview.emptyDraw();
	}
	
	//Add picture to background
	private void setImage(){
		file = new File(locationForPhoto);
		Bitmap bitmap = decodeFile(file);
		putPictureInToBeMarked.setImageBitmap(bitmap);
	}

	//Put all the points in the polyline to be drawn into a String
	private void pressButtonToStorePoints(View v) {
		String polyLineToGiveBack = "";
		int i = 0;
		// Example: the points (10,20) and (15,25) produce "10:20 15:25", which becomes "2 10:20
		// 15:25" after the count is prefixed.
		while (i < 399 && lineToBeDrawn[i][0] != -1) {
			polyLineToGiveBack = polyLineToGiveBack + lineToBeDrawn[i][0]
					+ ":" + lineToBeDrawn[i][1];
			// A space is added only when another point follows, so the string has no trailing
			// space.
			if (i!=398&&lineToBeDrawn[i+1][0]!=-1)
				polyLineToGiveBack = polyLineToGiveBack + " ";
			i++;
		}

		// After the loop, i equals the number of points written.
		polyLineToGiveBack = i + " " + polyLineToGiveBack;
		getIntent().putExtra("Polyline", polyLineToGiveBack);
		getIntent().putExtra("FileLocation", locationForPhoto);
		setResult(RESULT_OK, getIntent());
		finish();
	}
	
	//Draw wherever a user moves on the screen
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		if (!submitPointsFlag) {

			if (me.getAction() == MotionEvent.ACTION_MOVE
					&& currentPosition < 399) {
				// Raw coordinates are relative to the screen, not to the image view.
				lineToBeDrawn[currentPosition][0] = (int) me.getRawX();
				lineToBeDrawn[currentPosition][1] = (int) me.getRawY();
				currentPosition++;
				Log.d(Float.toString(lineToBeDrawn[currentPosition - 1][0]) + ":"
						+ Float.toString(lineToBeDrawn[currentPosition - 1][1]),
						"MyCamera");
				// Each new point redraws the whole line from the start of the array.
				preview.polyLineDraw();
			}
		}
		return false;
	}

	class MarkedPoint extends SurfaceView {
		private final Paint paint;

		private final SurfaceHolder surfaceHolder;

		public MarkedPoint(Context context) {
			super(context);

			this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			this.surfaceHolder = getHolder();

			surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
			setZOrderOnTop(true);
		}

		/**
		 * Draws one red segment, with a blue circle of radius 30 at its start and an orange one at
		 * its end, after clearing the surface.
		 */
		void drawLine(int startX, int startY, int endX, int endY) {

			paint.setColor(Color.RED);

			paint.setStyle(Paint.Style.FILL);

			paint.setStrokeWidth(6);

			if (surfaceHolder.getSurface().isValid()) {

				Canvas canvas = surfaceHolder.lockCanvas();

				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

				surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);

				canvas.drawLine(startX, startY, endX, endY, paint);
				
				paint.setColor(Color.BLUE);
				canvas.drawCircle(startX, startY, 30, paint);
				paint.setColor(0xFFFF6600);
				canvas.drawCircle(endX, endY, 30, paint);

				surfaceHolder.unlockCanvasAndPost(canvas);

			}
		}

		public void polyLineDraw() {

			paint.setStyle(Paint.Style.FILL);

			
			paint.setStrokeWidth(4);

			if (surfaceHolder.getSurface().isValid()) {

				Canvas canvas = surfaceHolder.lockCanvas();

				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

				surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);

				paint.setColor(Color.BLUE);
				int i = 1;
				// Draws a segment from each point to the next, so at least two points are needed
				// before anything appears.
				while (i != 399 && lineToBeDrawn[i][0] != -1) {
					canvas.drawLine(lineToBeDrawn[i - 1][0],
							lineToBeDrawn[i - 1][1], lineToBeDrawn[i][0],
							lineToBeDrawn[i][1], paint);
					i++;
				}

				surfaceHolder.unlockCanvasAndPost(canvas);

			}
		}

		/**
		 * Clears the surface to transparent, leaving only the photo visible.
		 */
		private void emptyDraw() {

			if (surfaceHolder.getSurface().isValid()) {

				Canvas canvas = surfaceHolder.lockCanvas();

				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

				surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);

				paint.setColor(Color.BLUE);

				surfaceHolder.unlockCanvasAndPost(canvas);

			}

		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return view.performClick();
	}
}
