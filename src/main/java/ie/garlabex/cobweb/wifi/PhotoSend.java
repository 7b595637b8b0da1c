package ie.garlabex.cobweb.wifi;

import android.database.Cursor;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * This class is used to send details about a photo.
 *
 */
public class PhotoSend {
	// Photo details
	String dateTime, place, observer, viewAngles, polyline, filePath, mark,remoteUUID;
	// Location details
	double lat, lon, acc;
	String locService;
	
	/**
	 * Constructs a photoSend object using a cursor row
	 * @param row
	 */
	public PhotoSend(Cursor row){
		// Column order is fixed: the cursor must already sit on a row whose columns 0 to 11 match
		// these fields in this order.
		dateTime = row.getString(0);
		place = row.getString(1);
		observer = row.getString(2);
		viewAngles = row.getString(3);
		polyline = row.getString(4);
		filePath = row.getString(5);
		mark = row.getString(6);
		lat = row.getDouble(7);
		lon = row.getDouble(8);
		acc = row.getDouble(9);
		remoteUUID = row.getString(10);
		locService = row.getString(11);
	}
	
	/**
	 * Used to send a photos details
	 * @throws IOException 
	 */
	public void send(PrintWriter pw) throws IOException{

		
		pw.println(dateTime);
		pw.println(place);
		pw.println(observer);
		pw.println(viewAngles);
		if (polyline == null){
			polyline = "";
		}// null cannot be sent, so send an empty line instead
		pw.println(polyline);
		// Only the name after the last '/' is sent; with no '/' the index is -1, so the whole path
		// is kept.
		String fileN = filePath.substring(filePath.lastIndexOf('/') +1);
		pw.println(fileN);
		if (mark == null){
			mark = "";
		}
		pw.println(mark);
		pw.println(lat);
		pw.println(lon);
		pw.println(acc);
		// Line order is the record format; locService goes before remoteUUID, the reverse of the
		// order they are read.
		pw.println(locService);
		pw.println(remoteUUID);

		
	}


	/**
	 * this method is used to send the actual image file
	 * @param dos is the dataoutputStream to write to
	 * @throws IOException 
	 */
	public void sendImage(DataOutputStream dos) throws IOException{
		String filename = filePath.substring(filePath.lastIndexOf('/') + 1);
		
		// Image frame: UTF filename, then the int byte count, then the raw bytes. The file is read
		// first, so a file that can't be read leaves no part of a frame.
		File file = new File(filePath);

		Log.d("NetZ", "Sending " +filePath );
		FileInputStream imageInFile = new FileInputStream(file);
		int len = (int) file.length();
		byte imageData[] = new byte[len];
		imageInFile.read(imageData);  // Read from file
		imageInFile.close();
		dos.writeUTF(filename); // send filename
		dos.writeInt(len);
		dos.flush();
		dos.write(imageData);
		dos.flush();
	}
	

}
