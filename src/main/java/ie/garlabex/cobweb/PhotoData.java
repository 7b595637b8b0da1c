/*
 * Gathers an observation's image paths and per-image metadata from Intent array extras and writes
 * them to the database. storeDB inserts the observation row, then one image row per path: a
 * polygon row when the path has a line entry, a plain image row otherwise. It then applies marker,
 * VA, comp, temperature and pressure updates by key, updates the observation with its images' mean
 * position, accuracy and time, and stores each queued result under the same oid.
 */
package ie.garlabex.cobweb;

import android.content.Intent;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public class PhotoData {
	
	
	String oid;
	String userID;
	
    String [] paths;
    
    /**
     * These are parallel arrays: index i of each key array pairs with index i of its value array,
     * and the keys of lineK, timeK and gpsK are matched against entries of paths.
     */
    String [] lineK, lineV;
    String [] markK, markV;
    String [] timeK, timeV;
    String [] gpsK, gpsV;
    String [] comK, comV;
    String [] vaK,	vaV;
    
    String [] tmpK, presK;
    double [] tmpV, presV;
    
    List<Observation> list;
    Queue<ObservationResult> results;
    
	/**
	 * Keeps the list and queue references as given and reads every array from the Intent extras;
	 * paths must hold at least one element because paths[0] is logged.
	 */
	public PhotoData(List<Observation> list, Queue<ObservationResult> results, String oid, String uID, Intent data) {
		this.oid=oid;
		userID = uID;
		this.list = list;
		this.results = results;
		
        paths = data.getStringArrayExtra("paths");
        
        lineK = data.getStringArrayExtra("line_keys");
        lineV = data.getStringArrayExtra("line_vals");
        
        markK = data.getStringArrayExtra("marker_keys");
        markV = data.getStringArrayExtra("marker_vals");
        
        timeK = data.getStringArrayExtra("Time_Key");
        timeV = data.getStringArrayExtra("Time_Val");
        
        vaK = data.getStringArrayExtra("VA_Key");
        vaV = data.getStringArrayExtra("VA_Val");
        
        gpsK = data.getStringArrayExtra("GPS_Key");
        gpsV = data.getStringArrayExtra("GPS_Val");
        
        comK = data.getStringArrayExtra("C_Key");
        comV = data.getStringArrayExtra("C_Val");
        
        tmpK = data.getStringArrayExtra("TmpK");
        tmpV = data.getDoubleArrayExtra("TmpV");
        
        presK = data.getStringArrayExtra("PrsK");
        presV = data.getDoubleArrayExtra("PrsV");
        
        
        Log.d("photopath", paths[0]);
        
	}
	
	
	/**
	 * Looks up this observation's polygon by oid and updates it only when the map has an entry.
	 */
	public void storePoly(DatabaseHelper db, Map<String, String> polys){
		if(polys.containsKey(oid)){
			db.updatePolygon(oid, polys.get(oid));
		}
		
	}
	
	public void storeDB(DatabaseHelper db, String note){
		try {
			Log.d("user", "inserting " + userID);
			db.insertObs(oid, userID);
			
	    	int i, j;
	        int pathsLen= paths.length;
	        int lineLen= lineK.length;
	        
	        long aTimeCtr = 0L;
	        double aLatCtr = 0.0;
	        double aLngCtr = 0.0;
	        double aAccCtr = 0.0;
	        // count rises by exactly one per path, in either branch, so the sums are averaged over
	        // all paths; with an empty paths array count stays 0, and the long division for the
	        // mean time throws ArithmeticException, which the ParseException catch does not
	        // handle.
	        int count = 0;
	        
	        for(i=0; i<pathsLen; i++){
	        	int k;
	        	String timD= null;
	        	int timLen= timeK.length;
	        	// The first timestamp whose key equals the path wins; if none matches, timD stays
	        	// null.
	        	for(k=0; k<timLen; k++){
	        		
	        		if(timeK[k].equals(paths[i])){
	        			timD= timeV[k];
	        			break;
	        		}
	        			
	        	}
	 
	        	
	        	
	        	// The break on a match leaves j below lineLen, which keeps the plain-image branch
	        	// from also running for the same path.
	        	for(j=0; j<lineLen; j++){
	        		if(lineK[j].equals(paths[i])){
	        			// gps value: lat, lng, accuracy and an optional location service, space separated
	        			String gps = gpsVal(paths[i]);
	        			// The limit of 4 keeps any spaces inside the location service text in
	        			// gpsS[3]; a path absent from gpsK makes gpsVal return null, and this
	        			// split then throws NullPointerException.
	        			String [] gpsS = gps.split(" ", 4);
		        		String loc;
		        		if(gpsS.length<4)
		        			loc= "";
		        		else
		        			loc = gpsS[3];
	        			
		        		double dlat= Double.parseDouble(gpsS[0]);
		        		double dlng= Double.parseDouble(gpsS[1]);
		        		// The third field is the accuracy, averaged like the position. For
		        		// example, "53.3 -6.2 12.0 network" gives lat 53.3, lng -6.2, acc 12.0,
		        		// loc "network".
		        		double acc= Double.parseDouble(gpsS[2]);
		        		

		        		// Timestamps must match this pattern, including a numeric zone offset, or
		        		// parse throws ParseException and the method stops after whatever rows it
		        		// has already written.
		        		SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		        		Date date = sdf.parse(timD);        		
		        		long time = date.getTime();
		        		
		        		aLatCtr+= dlat;
		        		aLngCtr+= dlng;
		        		aAccCtr+=acc;
		        		aTimeCtr+=time;
		        		count++;
		        		
	        			String uuid = UUID.randomUUID().toString();
	        			db.insertImagePoly(uuid, lineK[j], oid, timD, lineV[j], dlat, dlng, acc, loc);
	        			break;
	        		}
	        		
	        	}	
	        	
	        	// no line entry for this path: store it as a plain image
	        	if(j==lineLen){
		        	String gps = gpsVal(paths[i]);
	        		String [] gpsS = gps.split(" ", 4);
	        		String loc;
	        		if(gpsS.length<4)
	        			loc= "";
	        		else
	        			loc = gpsS[3];
	        			
	        		double dlat= Double.parseDouble(gpsS[0]);
	        		double dlng= Double.parseDouble(gpsS[1]);
	        		double acc= Double.parseDouble(gpsS[2]);
	        		
	        		aLatCtr+= dlat;
	        		aLngCtr+= dlng;
	        		aAccCtr+= acc;
	        		
	        		SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	        		Date date = sdf.parse(timD);
	        		long time = date.getTime();
	        		
	        		aTimeCtr+=time;
	        		count++;
	        		
	        		String uuid = UUID.randomUUID().toString();
	        		db.insertImageTable(uuid, paths[i], oid, timD, dlat, dlng, acc, loc);
	        	}
	        }
	        
	        
	        int markKLen = markK.length;
	        for(i=0; i<markKLen; i++){
	        	db.updateImageMarker(markK[i], markV[i]);
	        }
	        
	        int vaKLen= vaK.length;
	        for(i=0; i<vaKLen; i++){
	        	db.updateVA(vaK[i], vaV[i]);
	        }
	        
	        int comKLen= comK.length;
	        for(i=0; i<comKLen; i++){
	        	db.updateComp(comK[i], comV[i]);
	        }
	        
	        // -1000.0 marks a missing reading
	        int tmpKLen= tmpK.length;
	        for(i=0; i<tmpKLen; i++){
	        	Log.d("tmp", tmpK[i] + " " + tmpV[i]);
	        	if(tmpV[i] != -1000.0)
	        		db.updateTemp(tmpK[i], tmpV[i]);
	        }
	        
	        int presKLen= presK.length;
	        for(i=0; i<presKLen; i++){
	        	if(presV[i] != -1000.0)
	        		db.updatePressure(presK[i], presV[i]);
	        }
	     
	        
	        // Integer division truncates, so times of 1000 and 1001 ms average to 1000; the
	        // doubles divide normally, so latitudes 53.0 and 53.4 give 53.2.
	        long aTime = aTimeCtr/count;
	        
	        Date dt = new Date(aTime);
	        

	        

	        aLatCtr /= count;
	        aLngCtr /= count;
	        aAccCtr /= count;
	        
	        SimpleDateFormat sdm= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	        
	        
	        
	        String dateS = sdm.format(dt);
	        
	        db.updateObs(oid, aLatCtr, aLngCtr, aAccCtr, dateS, note);
	        
	        
	        // Results are stored last, each under this observation's oid, in the queue's iteration
	        // order and without removing them.
	        for(ObservationResult or : results){
	        	or.storeDB(db, oid);
	        }
	        
	        
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Scans linearly and returns the GPS value of the first key equal to path, or null when none
	 * matches.
	 */
	private String gpsVal(String path){
		int k;
		int gpsKLen= gpsK.length;
		for(k=0; k<gpsKLen; k++){
			if(gpsK[k].equals(path)){
				return gpsV[k];
			}	
		}
		
		
		return null;
	}
	
	
}
