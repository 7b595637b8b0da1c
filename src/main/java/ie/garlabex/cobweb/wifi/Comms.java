/*
 * Runs the peer-to-peer side of observation sharing over the local Wi-Fi network, with every
 * device acting as both client and server. A static map from device name to address (`nm`) and one
 * from device name to user name (`userM`) are shared by all threads. Discovery fills these maps: a
 * device registers with the hub at `SERV`, and the hub tells the other peers about it. The
 * calibration and GPS checks, and observation sharing, all read peers from those maps. Incoming
 * text commands arrive on `PORT`, while the image bytes of a shared observation arrive on `IPORT`.
 */
package ie.garlabex.cobweb.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;

import ie.garlabex.cobweb.DatabaseHelper;
import ie.garlabex.cobweb.ObservationResult;
import ie.garlabex.cobweb.flooding.COBWEBMainActivity;
import ie.garlabex.cobweb.location.GPSTracker;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Comms {
	static String name;
	/**
	 * `PORT` carries one-line text commands with line-based payloads. `IPORT` carries only the
	 * binary image frames of a shared observation.
	 */
	private static final int PORT = 9934,IPORT=9935;
	static ServerSocket ss;
	static ServerSocket ss2;
	
	private static final String SERV = System.getProperty("cobweb.hub", "192.168.1.1");
	private static final String DISC = "Disc";
	private static final String CAL = "Cal";
	private static final String CALD = "CalD";
	private static final String GPSV = "GpsV";
	private static final String GPSD = "GpsD";
	private static final String ADD = "Add";
	private static final String SOBS = "Sobs";
		
	static LinkedList<Socket> buf = new LinkedList<Socket>();
	
	/**
	 * `resD` marks that an observation's text data has been stored, and `resI` that its images
	 * have. The alert fires only once both are true.
	 */
	static boolean resD, resI;
	
	static Map<String,String> nm = new HashMap<String,String>();
	static Map<String,String> userM = new Hashtable<String,String>();
	/**
	 * Records this device's own address under `uName`, but only if the map has no entry for it
	 * yet. It takes the first interface address beginning with 192.168. and strips the leading
	 * slash that `InetAddress.toString` adds. If no such address exists, the map is left without
	 * the local entry.
	 */
	public Comms(String uName) {
		name = uName;
		String locAddr = nm.get(name);
		if (locAddr==null) {			
			try {
				Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
				for (NetworkInterface netint : Collections.list(nets))
				{
					Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
					for (InetAddress inetAddress : Collections.list(inetAddresses))
					{
						if (inetAddress.toString().startsWith("/" + "192.168."))
						{
							nm.put(name,  inetAddress.toString().substring(1));
							return;
						}
					}
				}
			} catch (SocketException se) {	se.printStackTrace();	}
		}
	}
	/*
	 * Connect the server and send its details,
	 * then receive the clients' addresses and names
	 */
	public static void disc(final String userName) {
		// Protocol sent: "Disc", then the device name, then the user name. The reply is a count n
		// followed by n triples of address, device name and user name. The reply includes this
		// device, so afterwards `nm` holds every peer the hub knows.
		new Thread() {
			public void run() {
				try { 
					Socket s = new Socket(SERV,PORT);
					PrintWriter pw = new PrintWriter(s.getOutputStream());
					pw.println(DISC);
					userM.put(name, userName);
					pw.println(name);
					pw.println(userName);
					pw.flush();
					
					//wait response
                    BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // A missing reply line makes `readLine` return null, and `parseInt` then
                    // throws `NumberFormatException`, which this catch does not handle.
                    int n = Integer.parseInt(br.readLine());
                    String addresses[] = new String[n];
                    String names[] = new String[n];
                    String userNames[] = new String[n];
                    int i;
                    for (i=0; i<n; i++) {
                    	addresses[i] = br.readLine();
                    	names[i] = br.readLine();
                    	userNames[i] = br.readLine();
                    }
                    Log.d("DATAS", "Addresses recevied "+n);
                    synchronized (nm) {
                    	for (i=0; i<n; i++) {
                    		nm.put(names[i], addresses[i]);
                    		Log.d("DATAS", "Adding " + addresses[i]);       
                    		userM.put(names[i], userNames[i]);
                    		Log.d("DATAS", "Name received " + userNames[i]);
                    	}
                    }
                    Log.d("DATAS", "Addresses added");
                    Log.d("DATAS", "User name " + "'" + userName + "'");
                    pw.close();
                    br.close();
                    s.close();
				} catch (IOException e) {  e.printStackTrace();	} 
			}
		}.start();
	}	
	
	public static void sendObs(String observationId, Activity activity) {
		Set<String> names;
		synchronized (nm) {
			names = nm.keySet();
		}
		Log.d("Share", names.size()+" names");
		Log.d("Share", userM.size()+" users");
		for(String s : userM.values())
			Log.d("Share", "User name " + "'" + s + "'");
		// The map always counts this device, so fewer than two entries means no other peer is
		// known.
		if (names.size()<2) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		    alertDialog.setTitle("Cannot share");
		    alertDialog.setMessage("No devices in range.");
		    alertDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            dialog.cancel();
		        }
		    });
		    alertDialog.show();
		} else {
			ShareDialog sd = new ShareDialog(activity, userM, COBWEBMainActivity.uName(name),observationId);
			FragmentManager fm = activity.getFragmentManager();
			sd.show(fm, "Share");
		}
		
	}
	
	public static void shareThread(String observationId, String uID, Activity activity, ShareDialog sd) {
		String addrT;
		// `uID` is a device name key of `nm`, not a user name. The address it maps to is the
		// address the observation is sent to.
		synchronized (nm) { addrT = nm.get(uID); }
		Log.d("Share", "Sharing with " + uID + " " + addrT);
		Log.d("Share", "Name " + name);
		DataClient.shareThread(observationId, activity, addrT, PORT, IPORT, SOBS, sd);
	}
	/*
	 * Check number of devices calibrated
	 */
	public static void checkCal() {
		new Thread() {
			public void run() {
				Iterator<String> itr,itr2;
				String localA;
				int n;
				synchronized (nm) {
					// The addresses are copied under the lock, so both passes below walk the same
					// snapshot, in the same order, even if discovery changes `nm` meanwhile.
					List<String> addrs = new ArrayList<String>(nm.values());
					itr = addrs.iterator();
					itr2 = addrs.iterator();
					localA = nm.get(name);
					n = nm.size();
				}
				String rep[] = new String[n];
				int cur = 0;
				while(itr.hasNext()) {
					String sAddr = itr.next();
					// The local device is never queried and is always counted as not calibrated.
					if(sAddr.equals(localA)) {
						rep[cur] = String.valueOf(false);
						cur++;
						continue;
					}
					try {
						Socket soc = new Socket(sAddr, PORT);
						PrintWriter pw = new PrintWriter(soc.getOutputStream());
						BufferedReader br = new BufferedReader(new InputStreamReader(soc.getInputStream()));
						pw.println(CAL);
						pw.flush();
						rep[cur] = br.readLine();
						cur++;
						br.close();
						pw.close();
						soc.close();
					} catch (IOException e) {e.printStackTrace();}
				}
				// Example: with three devices, where one remote answers "true" and the other
				// "false", `cnt` is 1. That 1 is sent as "CalD" to both remotes and shown locally.
				int cnt=0;
				for(int i=0; i<cur; i++)
					if(rep[i].equals("true"))
						cnt++;
				
				// Second pass: every remote gets the same total, so all devices display one agreed
				// count.
				while(itr2.hasNext()) {
					String sAddr = itr2.next();
					if(!sAddr.equals(localA)) {
						try {
							Socket soc = new Socket(sAddr, PORT);
							PrintWriter pw = new PrintWriter(soc.getOutputStream());
							pw.println(CALD);
							pw.println(String.valueOf(cnt));
							pw.flush();
							pw.close();
							soc.close();
						} catch (IOException e) {e.printStackTrace();}
					}
				}				
				COBWEBMainActivity.msgCal(cnt);
			}
		}.start();
	}
	

	public static void checkGPS(final String uName) {
		// GPS comparison needs at least three entries, counting this device; otherwise only the
		// device message is shown.
		if(nm.size()<3) COBWEBMainActivity.devMsg(uName);
		else
			new Thread() {
				public void run() {
					Iterator<String> itr,itr2;
					String localA;
					int n;
					synchronized (nm) {
						List<String> addrs = new ArrayList<String>(nm.values());
						itr = addrs.iterator();
						itr2 = addrs.iterator();
						localA = nm.get(name);
						n = nm.size();
						Set<String> st = nm.keySet();
						for(String s : st) Log.d("DA K",nm.get(s)+" "+s);
					}
					try {
						String rep[] = new String[n];
						int cur = 0;
						// `rep` is filled in snapshot order: the local fix goes into its own slot
						// through `GPSTracker.addLocal`, and each remote answers "GpsV" with one
						// line.
						while(itr.hasNext()) {
							String sAddr = itr.next();
							if(sAddr.equals(localA)) {
								Log.d("DATAS C", "Adding local "+ sAddr);
								GPSTracker.addLocal(rep,cur);
								cur++;
								Log.d("DATAS C", "Local Added "+ sAddr);								
								continue;
							}
							
								Log.d("DATAS C", "Connecting to "+ sAddr);
								Socket soc = new Socket(sAddr, PORT);
								PrintWriter pw = new PrintWriter(soc.getOutputStream());
								BufferedReader br = new BufferedReader(new InputStreamReader(soc.getInputStream()));
								pw.println(GPSV);								
								pw.flush();
								Log.d("DATAS C", "Sent GpsV");
								rep[cur] = br.readLine();
								Log.d("DATAS C", "Response from "+sAddr+" "+rep[cur]);
								cur++;
								br.close();
								pw.close();
								soc.close();
							
						}
						
						// Every remote gets "GpsD" with n and the full array, and the local device
						// compares the same array. Each device therefore runs `GPSTracker.compare`
						// on identical input.
						while(itr2.hasNext()) {
							String sAddr = itr2.next();
							if(sAddr.equals(localA)) {
								Log.d("DATAS C", "Comparing GPS");
								gpsComp(rep);
								continue;
							}
							
								Socket soc = new Socket(sAddr, PORT);
								PrintWriter pw = new PrintWriter(soc.getOutputStream());
								pw.println(GPSD);
								pw.println(n);
								for(int i=0; i<n; i++) {
									pw.println(rep[i]);
								}
								pw.close();
								soc.close();
						}
					} catch (IOException e) {
						e.printStackTrace(); 
						synchronized (nm) {
							nm.clear();
						}
						COBWEBMainActivity.devMsg(uName);
						
					}
				}
				
			}.start();
	}
	
	private static void gpsComp(String[] rep) throws IOException {
		// Maps the comparison result to a UI callback: 0 to `checkMsg`, 1 to `gpsConf` and 2 to
		// `gpsNW`. Any other value does nothing.
		switch(GPSTracker.compare(rep)) {
		case 0: COBWEBMainActivity.checkMsg(); break;
		case 1: COBWEBMainActivity.gpsConf(); break;
		case 2: COBWEBMainActivity.gpsNW(); break;
		}
}
	/*
	 * Listen for connections and create new threads for
	 * each connection to be handled concurrently
	 */
	public void startServer(Activity c) {
		// `ss` being non-null means the listeners are already running, so a second call starts
		// nothing.
		if(ss==null) {
			new Thread() {
				public void run() {
					try {
						ss = new ServerSocket(PORT);
						while(true) {
							Socket s = ss.accept();
							// Each accepted connection gets its own thread, so one slow peer does
							// not hold up the accept loop.
							handlerThread(s,c);	
						}
					} catch (IOException e) { e.printStackTrace(); }
				}
			}.start();
			
			new Thread() {
				public void run() {
					try {
						ss2 = new ServerSocket(IPORT);
						while (true) {
						    Socket s = ss2.accept();
						    // A transfer that breaks ends only its own connection.
						    try {
							    DataInputStream dis = new DataInputStream(s.getInputStream());
							    // Frame layout: a UTF observation id, an int file count, then for
							    // each file a UTF relative path, an int length and that many
							    // bytes.
							    String observationId = dis.readUTF();
						    
							    int numF = dis.readInt();
							    for(int i=0; i<numF; i++) {
							    	String filePath = dis.readUTF();
								    File f = new File(aPath(c)+"/"+filePath);
								    Log.d("NetZ", "Image file " + f.getAbsolutePath());
								    int fLn = dis.readInt();
								    // The bytes are always read before the path check, so a
								    // skipped file still leaves the stream at the start of the
								    // next frame.
								    byte imageData[] = new byte[fLn];
								    for(int j=0; j<fLn; j++)
								    	imageData[j] = dis.readByte();
								    Log.d("NetZ", "File length " + fLn);
								    // An empty frame (path "" and length 0) resolves to the
								    // storage directory itself. That fails `isInside`, so the
								    // frame is skipped.
								    if(!isInside(aPath(c), f)) {
								    	Log.d("NetZ", "Image skipped "+ filePath);
								    	continue;
								    }
								    //if exist replace
								    if(f.exists()) f.delete();
								    f.createNewFile();
								    FileOutputStream fos = new FileOutputStream(f);
								    fos.write(imageData);
								    fos.flush();
								    fos.close();
								    Log.d("NetZ", "Image Received "+ filePath);
							   }		    
							    dis.close();
							    s.close();
							    // Marks the image half as done. The alert waits until the "Sobs"
							    // text half has also set `resD`.
							    resI = true;
							    showAlertObs(observationId);
						    } catch (IOException e) {
						    	e.printStackTrace();
						    	s.close();
						    }
						}
					} catch (IOException e) { e.printStackTrace(); }
				}
			}.start();
		}
	}
	
	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. The separator is
	 * appended so that a sibling prefix does not match. For example, with base /p/COBWEB, the path
	 * /p/COBWEB2/a.jpg is rejected, and so is the base directory itself.
	 */
	private static boolean isInside(String baseDir, File f) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String path = f.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	/**
	 * Returns the COBWEB folder under the public Pictures directory, or under the cache directory
	 * in the other branch, creating it if needed. A failed `mkdirs` is only logged. `File` drops
	 * the trailing slash, which is why callers add "/" themselves.
	 */
	private static String aPath(Activity a) {
		File storageDir;
		if (Environment.DIRECTORY_PICTURES == null) {
            storageDir = new File(a.getCacheDir().getAbsolutePath()
                    + "/" + "COBWEB" + "/");
        } else {
            storageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).getAbsolutePath()
                    + "/" + "COBWEB" + "/");
        }
        if (!storageDir.exists()) {
            if (!storageDir.mkdirs()) {
                Log.d("COBWEB", "failed to create directory");
            }
        }

        return storageDir.getAbsolutePath();
	}
	
	public static void handlerThread(final Socket s, final Activity c) {
		new Thread() {
			public void run() {
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
					String line = br.readLine();
					PrintWriter pw = new PrintWriter(s.getOutputStream());
					Log.d("DATAS", "Server received " + line);
					// "Disc" is served by the hub. The sender's address is taken from the socket,
					// not from the message.
					if(line.equals(DISC)) {
						String nameR;
						String userNm;
						String addr = s.getInetAddress().toString().substring(1);
						nameR = br.readLine();
						userNm = br.readLine();
						userM.put(nameR, userNm);
						Log.d("DATAS", "Name: "+nameR+" Socket address: "+addr);
						Set<String> set = null;
						synchronized (nm) {
							// Peers are notified only when the name is new or its address has
							// changed. The notify set is copied before the new entry is added, and
							// the name itself is skipped.
							if(!nm.containsKey(nameR) || !nm.get(nameR).equals(addr)) {
										set = new HashSet<String>(nm.keySet());
								}
							}
						if(set!=null)
							for(String sNotify : set) {
								if (!sNotify.equals(nameR)) {
									try {
										String sAddr;
										synchronized (nm) {
											sAddr = nm.get(sNotify);
										}
										//send to next device
										Socket soc = new Socket(sAddr, PORT);
										Log.d("DATAS", "Sending to "+"#"+sAddr+"#");
										PrintWriter pw2 = new PrintWriter(soc.getOutputStream());
										// "Add" payload: address, device name, user name. This is
										// the same order the "Add" branch below reads.
										pw2.println(ADD);
										pw2.println(addr);
										pw2.println(nameR);
										pw2.println(userNm);
										pw2.close();
										soc.close();
									} catch (IOException e) {e.printStackTrace();}
								}
							}
						int size;
						synchronized (nm) {
							// The reply lists all entries, including the newcomer. The count is
							// taken under the same lock as the key copy, so the number of triples
							// matches it.
							nm.put(nameR,addr);
							size = nm.size();
							set = new HashSet<String>(nm.keySet());
						}
                        pw.println(size);
                        for(String str : set) {
                        	String addrss;
                        	synchronized (nm) {
                        		addrss = nm.get(str);
                        	}
                        	pw.println(addrss);
                        	pw.println(str);
                        	String nmS = userM.get(str);
                        	pw.println(nmS);
                        }
                        Log.d("DATAS", "Addresses sent");																
                    } else if(line.equals(ADD)) {
                    	String addr = br.readLine();
                    	String nml = br.readLine();
                    	synchronized (nm) {nm.put(nml, addr);}
                    	String userNm = br.readLine();
                    	userM.put(nml, userNm);
                    } else if (line.equals(CALD)) {
                    	COBWEBMainActivity.msgCal(Integer.parseInt(br.readLine()));
                    } else if (line.equals(CAL)){
                    	// Always answers "false", so a remote `checkCal` counts this device as not
                    	// calibrated.
                    	pw.println(String.valueOf(false));
                    	pw.flush();
                    } else if (line.equals(SOBS)){
                    	String nte,ts,uid,pg,oid;
                    	double lat,lon,acc;
                    	// Field order must match `DataClient.shareThread`: note, latitude,
                    	// longitude, accuracy, timestamp, polygon, user id, observation id.
                    	nte = br.readLine();
                    	lat = Double.parseDouble(br.readLine());
                    	lon = Double.parseDouble(br.readLine());
                    	acc = Double.parseDouble(br.readLine());
                    	ts = br.readLine();
                    	pg = br.readLine();
                    	uid = br.readLine();
                    	String observationId = br.readLine();
                    	Log.d("NetZ", "OID " + observationId);
                    	DatabaseHelper dh = new DatabaseHelper(c);
                    	dh.insertObs(observationId, uid);
                    	dh.updateObs(observationId, lat, lon, acc, ts, nte);
                    	// `NPOL` means the sender had no polygon, so the stored polygon is left
                    	// unchanged.
                    	if(!pg.equals(DataClient.NPOL))
                    		dh.updatePolygon(observationId, pg);
                    	int npt = Integer.parseInt(br.readLine());
                    	Log.d("NetZ", "Images " + npt);
                    	String dateTime,polyline,loc,filePath,viewAngles,mark,lt,ln,ac,remoteUUID,locService;
                    	for(int i=0; i<npt; i++) {
                    		dateTime = br.readLine();
                    		// Each image record is twelve lines. All twelve are read even for
                    		// skipped images, so the next record stays aligned.
                    		br.readLine(); br.readLine(); // place and observer
                    		viewAngles = br.readLine();
                    		polyline = br.readLine();
                    		filePath = br.readLine();
                    		mark = br.readLine();
                    		lt = br.readLine();
                    		ln = br.readLine();
                    		ac = br.readLine();
                    		locService = br.readLine();
                    		remoteUUID = br.readLine();
                    		loc = aPath(c) + "/" + filePath;
                    		// Image records whose path would fall outside the storage folder are
                    		// not stored.
                    		if(!isInside(aPath(c), new File(loc))) {
                    			Log.d("NetZ", "Image skipped " + filePath);
                    			continue;
                    		}
                    		if(polyline.length()>0)
                    			dh.insertImagePoly(remoteUUID,loc, observationId, dateTime, polyline, Double.parseDouble(lt), Double.parseDouble(ln), Double.parseDouble(ac), locService);
                    		else
                    			dh.insertImageTable(remoteUUID,loc, observationId, dateTime, Double.parseDouble(lt), Double.parseDouble(ln), Double.parseDouble(ac), locService);
                    		dh.updateVA(loc, viewAngles);
                    		if(mark.length()>0)
                    			dh.updateImageMarker(loc, mark);
                    	}
                    	Log.d("NetZ", "Photos received");
                    	//results
                    	int numRes = Integer.parseInt(br.readLine());
                    	Log.d("NetZ", "Num res "+numRes);
                    	for(int i=0;i<numRes;i++) {
                    		// Each `ObservationResult` reads its own lines from the reader, so the
                    		// results must come last in the message.
                    		ObservationResult or = new ObservationResult(br);
                    		or.storeDB(dh,observationId);
                    	}
                    	
                    	dh.close();
                    	Log.d("NetZ", "Observation received");
                    	// Marks the text half as done. The alert fires only if the image listener
                    	// has already set `resI`.
                    	resD = true;
                    	showAlertObs(observationId);
                    	
                    } else if (line.equals(GPSV)){
                    	Log.d("DATAS", "Sending GPS data");
                    	GPSTracker.sendGPSLocation(c,pw);
                    	pw.flush();
                    } else if (line.equals(GPSD)) {
                    	int n = Integer.parseInt(br.readLine());
                    	String rep[] = new String[n];
                    	for(int i=0; i<n; i++) {
                    		rep[i] = br.readLine();
                    	}
                    	gpsComp(rep);
                    } else {
                    	// Unknown commands get a fixed greeting line.
                    	pw.println("Hello From Server");
                    }
					pw.close();
                    br.close();
                    s.close();
				} catch (IOException e) {e.printStackTrace();}
			}
		}.start();
	}
	/**
	 * A null id does nothing. Otherwise both flags are forced true under the class lock, so
	 * `showAlertObs` fires the alert at once.
	 */
	public static void chkAlert(String crs) {
		if(crs!=null) {
			synchronized (Comms.class) {
				resD = true;
				resI = true;
			}
			showAlertObs(crs);
		}
	}
	
	/**
	 * Static synchronized, so it shares the class lock with `chkAlert`. Checking and clearing the
	 * flags together means one pair of halves raises exactly one alert.
	 */
	synchronized static void showAlertObs(String observationId) {
		if(resD && resI) {
			resD=false;
			resI=false;
			COBWEBMainActivity.createObsAlert(observationId);
		}
	}
	
	public void stop() {
		if(ss!=null) {
			try {
				// Closing the sockets makes the blocked `accept` calls throw, which ends both
				// listener loops.
				ss2.close();
				ss.close();
			} catch (IOException e) {e.printStackTrace(); }
			// startServer starts the servers again after this.
			ss = null;
		}
	}
	
	
}
