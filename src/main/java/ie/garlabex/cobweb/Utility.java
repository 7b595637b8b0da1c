/*
 * Creates a new, uniquely named, empty JPEG file in a COBWEB folder under the shared pictures
 * directory, making the folders when they are missing.
 */
package ie.garlabex.cobweb;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utility {
	public static File createImageFile(Activity activity,String userID) throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())+userID;
		String imageFileName = "IMG_" + timeStamp;
		File file = null;
		File directory;
		if (Environment.DIRECTORY_PICTURES == null) {
		    directory = new File(activity.getCacheDir().getAbsolutePath() + "/" + "COBWEB" + "/");
		} else {
		    File d = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
		    if (!d.exists()) {
		        boolean success = d.mkdir();
		        Log.d("COBWEB", "Creating pictures directory: " + success);
		    }

		    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + "COBWEB" + "/");
		}

		// If the directory doesn't exist create it
		if (!directory.exists()) {
		    // mkdirs also makes missing parents; on failure the method returns null rather than
		    // throwing, so callers must check for null.
		    boolean success = directory.mkdirs();
		    if (!success) {
		       Log.d("COBWEB", "failed to create directory: " + directory.getAbsolutePath());
		       return null;
		    }
		}

		// Create a temporary file
		file = File.createTempFile(imageFileName, ".jpeg", directory);

	    return file;
	}
}
