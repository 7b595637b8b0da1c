package ie.garlabex.cobweb.addons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ie.garlabex.cobweb.flooding.R;
import ie.garlabex.cobweb.location.GPSTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows a live camera preview, writes the captured JPEG to the path passed in as "FileLocation",
 * and returns view angles, orientation, ambient temperature and pressure in the result intent.
 */
public class QualityControlledCamera extends Activity implements SensorEventListener {
	private boolean okayToTakePhoto = true;
	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	private Camera camera = null;
	private boolean inPreview = false;
	private boolean cameraConfigured = false;
	private float angleOfPhone = 0;		//degree angle of phone to start off with
	private float[] m_MagFields, m_rotationMatrix = new float[16], m_orientation = new float[3], accel_Readings;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer, mCompass;
	private Button takeButton;
	private ImageView statusToTakeImage;
	private String  viewAngles, locationForPhoto;
	private boolean waitForPhotoToBeStored = true, timeOut = false;
	Sensor tmpSensor, presSensor;
	double amTemp, press;
	public static final boolean CAL = false;
	TextView gpsView;
	/**
	 * When focusing succeeds, the picture is taken straight away. When it fails, timeOut is set,
	 * which lets the next press in takePhoto re-arm capture.
	 */
	Camera.AutoFocusCallback autoFocusCheck = new Camera.AutoFocusCallback(){
		
		@Override
		public void onAutoFocus(boolean success, Camera focusedCamera) {
			if (success){
				takePicture();
			}	
			else{
				timeOut = true;
			}
		}
		
	};
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback(){

		@Override
		public void onPictureTaken(byte[] data, Camera pictureCamera) {
			// After a successful write the activity finishes. When the write fails, the preview
			// restarts and the next press takes the photo again.
			pictureCamera.stopPreview();		//stops preview
			File file = new File(locationForPhoto);		//gets address to store file
	        Log.d("path set to " + locationForPhoto, "MyCamera");
			FileOutputStream outStream = null;
			try{
				//tries to open output stream to file
		        outStream = new FileOutputStream(file.toString());
		        //then writes to it
		        Log.d("About to  Writing ","MyCamera");
		        outStream.write(data);
		        Log.d("Finished Writing ","MyCamera");
		        outStream.close();
		        //all went well - finish taking photo
		        finishTakingPhoto();
			}
			catch (FileNotFoundException e) {
				Log.d("Cant find file","MyCamera");
				startPreview();
				waitForPhotoToBeStored = true;
			} catch (IOException e) {
				Log.d("IO exception","MyCamera");
				try {
					outStream.close();
				} catch (IOException e1) {
					Log.d("IO exception","MyCamera");
				}
				startPreview();
				waitForPhotoToBeStored = true;
			}
		}
		
	};
	
	SurfaceHolder.Callback surfaceCallback=new SurfaceHolder.Callback() {
	    public void surfaceCreated(SurfaceHolder holder) {
	      // no-op -- wait until surfaceChanged()
	    }
	    // This runs on every surface change, but the cameraConfigured check means the size
	    // selection in initPreview happens only once for each opened camera.
	    public void surfaceChanged(SurfaceHolder holder,
	                                 int format, int width,
	                                 int height) {
	    	//setup preview
	      initPreview(width, height);
	      //start preview
	      startPreview();
	    }

	    public void surfaceDestroyed(SurfaceHolder holder) {
	      // no-op
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocaleUtil.maintainLocale(this);
		
		//setup UI and camera
		setupCamera();
		setupUI();
		// setupUI must run first so that gpsView is not null. registerCamera returns a string
		// resource id.
		updateGPSStatus(GPSTracker.registerCamera(this));
		// The launching intent must carry a "FileLocation" string. Without it, the toString call
		// on the next line throws.
		locationForPhoto=getIntent().getExtras().getString("FileLocation");
        Log.d(locationForPhoto.toString(), "MyCamera");

		//setup sensors
		setupSensors();
		
		// -1000 marks "no reading". It is returned unchanged if the sensor never reports.
		amTemp = -1000;
		press = -1000;
	}
	
    // Keeps the locale when the configuration changes
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
       LocaleUtil.maintainLocale(this);
    }

	public void updateGPSStatus(int id){
		gpsView.setText(getString(id));
	}

	/**
	 * Resolves a resource id by name at runtime. It returns 0 when no resource matches.
	 */
	private int rVal(String rType, String name){
		return getResources().getIdentifier(name, rType, getPackageName());
	}
	
	@Override
	public void onResume(){		
        super.onResume();
		
		// The camera is opened here and released in onPause, so it is only held while the activity
		// is in the foreground.
		camera = Camera.open();
		mSensorManager.registerListener(this, mCompass, SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		if (presSensor != null)
			mSensorManager.registerListener(this, presSensor, SensorManager.SENSOR_DELAY_NORMAL);
		if (tmpSensor != null)
			mSensorManager.registerListener(this, tmpSensor, SensorManager.SENSOR_DELAY_NORMAL);
		// This does nothing until surfaceChanged has configured the camera. surfaceChanged then
		// starts the preview itself.
		startPreview();		//undoing the stop from onPause
	}
	
	@Override
	public void onPause() {
		if (inPreview) {
		  camera.stopPreview();
		}
		
		// camera is set to null after release so that startPreview skips it until onResume opens a
		// new one, which surfaceChanged configures again.
		camera.release();
		camera = null;
		inPreview = false;
		cameraConfigured = false;
		
		super.onPause();
		
		//unregister sensors
		mSensorManager.unregisterListener(this);
	}
	
	/**
	 * waitForPhotoToBeStored is true when no capture is in flight. The first press clears it and
	 * captures. Later presses are ignored unless timeOut is set, in which case a press re-arms it
	 * and the following press captures again.
	 */
	private void takePhoto(){
		//no point in trying to take a photo once a photo has been taken 
		//unless there is one that has timed out
		if (waitForPhotoToBeStored){
			waitForPhotoToBeStored = false;
			takePicture();
		
		}
		else if (timeOut){
			waitForPhotoToBeStored = true;
		}
	}
	
	private void finishTakingPhoto(){
		Intent intent = getIntent();
		intent.putExtra("VA", viewAngles);
		intent.putExtra("FileLocation", locationForPhoto);
		// These are azimuth, pitch and roll from SensorManager.getOrientation, in radians and
		// space separated. They stay "0.0 0.0 0.0" if no rotation matrix has been computed yet.
		intent.putExtra("COMPS", m_orientation[0] + " " + m_orientation[1] + " " + m_orientation[2] );
		intent.putExtra("AmTmp",  amTemp);
		intent.putExtra("Pressure", press);
		setResult(RESULT_OK, intent);
		GPSTracker.unregisterCamera(this);
		finish();
	}
	
	public void pressButtonToTakePhoto(View v){
		if (this.okayToTakePhoto){
			Toast.makeText(getApplicationContext(), getString(R.string.takingPhoto), Toast.LENGTH_SHORT).show();
			takePhoto();
		}
		else{
			//tells user to get phone green
			Toast.makeText(getApplicationContext(), getString(R.string.greenMsg), Toast.LENGTH_LONG).show();
		}
	}
	
	private void checkIfRight(float xyPlaneGrav, float yzPlaneGrav, float xzPlaneGrav){
		//grav from x (roughly west) axis should be zero for phone to be upright
		//vertical is 0 deg, flat is 90  but we need to convert that to straight up is 0
		this.angleOfPhone = 90.0f - (float)(90.0*(xyPlaneGrav/9.8));
		if (xzPlaneGrav< 0){
			this.angleOfPhone = -(this.angleOfPhone);
		}
		// This is set to true on every accelerometer event, whatever the angle.
		this.okayToTakePhoto = true;
		//also show the take button
		if (this.takeButton != null){
			this.takeButton.setVisibility(View.VISIBLE);
		}
		else{
			this.takeButton = (Button)findViewById(rVal("id", "takebutton"));
			this.takeButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void initPreview(int width, int height) {
	    if (camera!=null && previewHolder.getSurface()!=null) {
	      try {
	        camera.setPreviewDisplay(previewHolder);
	      }
	      catch (Throwable t) {
	    	Log.e("error in init", "myCamera");
	      }
	      //play with camera settings
	      Camera.Parameters parameters = camera.getParameters();
	      if (!cameraConfigured) {
	    	  int cW = 0, cH =0;
	    	  // Picks the supported size with the largest pixel area. For example, 1920x1080
	    	  // (2,073,600) beats 1600x1200 (1,920,000). Because the comparison is strict, equal
	    	  // areas keep the earlier entry.
	    	  for (Camera.Size sz : parameters.getSupportedPreviewSizes()){
	    		  if ((sz.width*sz.height) > (cW*cH)){
	    			  cW = sz.width;
	    			  cH = sz.height;
	    		  }
	    	  }
	    	  Log.d("camera sizes", cW + " " + cH);
	    	  parameters.setPreviewSize(cW, cH);
	    	  
	    	  cW = 0;
	    	  cH = 0;
	    	  for (Camera.Size sz : parameters.getSupportedPictureSizes()){
	    		  if ((sz.width*sz.height) > (cW*cH)){
	    			  cW = sz.width;
	    			  cH = sz.height;
	    		  }
	    	  }
	    	  Log.d("preview sizes", cW + " " + cH);
	    	  parameters.setPictureSize(cW, cH);
	    	  camera.setParameters(parameters);

	        // This is set only after the parameters are applied, so startPreview never runs on an
	        // unconfigured camera.
	        cameraConfigured = true;
	      }
	    }
	  }

	  private void startPreview() {
	    if (cameraConfigured && camera!=null) {
	      camera.startPreview();
	      inPreview = true;
	    }
	  }

	  void takePicture(){
		  // takePicture returns before jpegCallback runs, so viewAngles is set here ahead of
		  // finishTakingPhoto reading it.
		  camera.takePicture(null, null, jpegCallback);		//code to execute once photo has been taken
			Camera.Parameters cp = camera.getParameters();
			// Both values are in degrees, formatted as "horizontal,vertical".
			viewAngles = cp.getHorizontalViewAngle() +  "," + cp.getVerticalViewAngle();
	  
	  }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//doesn't need to do anything
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
        int sType = event.sensor.getType();
        if (sType == Sensor.TYPE_ACCELEROMETER){
        	//accelerometer, use gravity reading to get angle
            //angle orientation, so -9.8 down and +9.8 is upside down
        	if (accel_Readings == null)
        		accel_Readings = new float[3];
            System.arraycopy(event.values, 0, accel_Readings, 0, 3); // take the values from event object
            checkIfRight(accel_Readings[0], accel_Readings[1], accel_Readings[2]);
        }
        else if (sType == Sensor.TYPE_AMBIENT_TEMPERATURE){
			amTemp=event.values[0];
        }
        else if (sType == Sensor.TYPE_PRESSURE){
			press=event.values[0];
        }
        else{
        	//should be magnetic field
            m_MagFields = new float[3];
            System.arraycopy(event.values, 0, m_MagFields, 0, 3);
        	// The orientation needs both readings, so compass events before the first
        	// accelerometer event only store the field.
        	if (accel_Readings != null){
	        	// getRotationMatrix returns false for unusable readings, which leaves
	        	// m_orientation at its previous value.
	        	if (SensorManager.getRotationMatrix(m_rotationMatrix,null,accel_Readings,m_MagFields)){
	        		//a new rotation has been determined, so update the orientation
	        		SensorManager.getOrientation(m_rotationMatrix, m_orientation);        		
	    		}
        	}
        }
	}
	
	@SuppressLint("InlinedApi")
	private void setupSensors(){
		//setup sensors
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mCompass = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// SensorManager.SENSOR_DELAY_NORMAL as it's only used to see if the phone is in the right position
		mSensorManager.registerListener(this, mCompass, SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		presSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		if (presSensor != null)
			mSensorManager.registerListener(this, presSensor, SensorManager.SENSOR_DELAY_NORMAL);
		// TYPE_AMBIENT_TEMPERATURE only exists from API 14 onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			tmpSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
			if (tmpSensor != null)
				mSensorManager.registerListener(this, tmpSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	private void setupCamera(){
		//set content view
		setContentView(rVal("layout", "newcamera"));
		//get surface to send camera to
		
		preview = (SurfaceView) findViewById(rVal("id", "livefeed"));
		previewHolder = preview.getHolder();
		previewHolder.addCallback(surfaceCallback);
	    //deprecated setting, but required on Android versions prior to 3.0
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	      previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    }
	}
	
	private void setupUI(){
		this.takeButton = (Button) findViewById(rVal("id", "takebutton"));
		this.statusToTakeImage = (ImageView) findViewById(rVal("id", "StatusToTakeImage"));
		this.gpsView = (TextView) findViewById(rVal("id", "gpsView"));

	}
}
