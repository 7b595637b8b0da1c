/*
 * Sends one stored observation to a peer over two sockets. The text socket carries the observation
 * fields, the per-photo metadata and the results. The second socket, on `iport`, carries the photo
 * bytes as binary frames. The order of writes must match what the receiving `Comms` handlers read.
 * The dialog's progress indicator is always dismissed, whether sharing succeeds or fails.
 */
package ie.garlabex.cobweb.wifi;

import android.app.Activity;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import ie.garlabex.cobweb.DatabaseHelper;
import ie.garlabex.cobweb.ObservationResult;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DataClient {
	/*
	 * Connect and send server all the information
	 */
	public static final String NPOL = "nopol";
	public static void shareThread(final String observationId, final Activity activity, final String addr, final int port, final int iport, final String sobs, final ShareDialog sd) {
		new Thread() {
			public void run() {
				try {
					DatabaseHelper dh = new DatabaseHelper(activity);
					Cursor c = dh.selectObs(observationId);
					Socket s = new Socket(addr,port);
					Log.d("NetZ", "Sending to "+ addr +":" +port);
					PrintWriter pw = new PrintWriter(s.getOutputStream());
					// `sobs` must be the command the receiver dispatches on, or it will just reply
					// with a greeting.
					pw.println(sobs);
					pw.flush();
					String  nte,ts,uid,pg;
                	double  lat,lon,acc;
                	nte = c.getString(0);
                	lat = c.getDouble(2);
                	lon = c.getDouble(3);
                	acc = c.getDouble(4);
                	ts = c.getString(5);
                	pg = c.getString(6);
                	// A null polygon would print as "null", so the `NPOL` marker is sent instead.
                	if (pg==null) pg = NPOL;
                	uid = c.getString(7);
					pw.println(nte); //0
					pw.println(lat);//1
					pw.println(lon);//2
					pw.println(acc);//3
					pw.println(ts);//4
					pw.flush();
					Log.d("NetZ", "Poly " + pg);					
					pw.println(pg);//5
					pw.println(uid);//6
					pw.println(observationId);//7
					pw.flush();
					Log.d("NetZ", "Flush");
					
					//photos
					c.close();
					c = dh.selectImage(observationId);
					List<PhotoSend> lst = new ArrayList<PhotoSend>();
					while (!c.isAfterLast()) {
						lst.add(new PhotoSend(c));
						c.moveToNext();
					}
					c.close();
					pw.println(lst.size());
					Log.d("NetZ", "Num photos "+lst.size());
					pw.flush();
					//imgBinary
					Log.d("NetZ", "Createing socket "+addr+":"+iport);
					// The binary frames go to the image listener, while each photo's metadata
					// lines go over the text socket in the same loop.
					Socket soc = new Socket(addr,iport);
					DataOutputStream dos = new DataOutputStream(soc.getOutputStream());
					dos.writeUTF(observationId);
					dos.writeInt(lst.size());
					dos.flush();
					for(PhotoSend ps : lst) {
						ps.send(pw);
						try {
							ps.sendImage(dos);
							dos.flush();
						} catch (IOException e) {
							// A photo that can't be read goes as an empty frame, which the receiver
							// skips, so the count and the later frames still hold.
							e.printStackTrace();
							// Example: a missing photo file sends path "" and length 0. The
							// receiver reads those zero bytes and skips the frame, so the later
							// frames still arrive intact.
							dos.writeUTF("");
							dos.writeInt(0);
						}
					}
					dos.close();
					soc.close();
					pw.flush();
					Log.d("NetZ", "Photos sent");
					
					//results
					Cursor cur = dh.resSel();
					// Only results for this observation are kept, in cursor order. Results that
					// are equal under `ObservationResult`'s equality are sent once.
					Set<ObservationResult> ores = new LinkedHashSet<ObservationResult>();
					if(cur!=null) {
						while(!cur.isAfterLast()) {
							String oID = cur.getString(0);
							if(oID.equals(observationId)) {
								ores.add(new ObservationResult(cur.getInt(1),cur.getString(2)));
							}
							cur.moveToNext();
						}
						cur.close();
					}
					Log.d("NetZ", "O size " + ores.size());
					// The count goes before the results because the receiver reads exactly that
					// many.
					pw.println(ores.size());
					pw.flush();
					Log.d("NetZ", "Res sent");
					for(ObservationResult or : ores) {
						or.send(pw);
					}
					
					dh.close();
					pw.close();
					s.close();
					Log.d("NetZ", "Observation Shared");
					sd.dismissPro();
				} catch (IOException e) {
					e.printStackTrace();
					sd.dismissPro();
					// This runs on a worker thread, so the toast is posted to the UI thread.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, "Sharing failed.", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}.start();
	}
	
}
