/*
 * Pairs a note with optional photo data and hands polygon and database storage to that photo data,
 * doing nothing when there is none.
 */
package ie.garlabex.cobweb;

import java.util.Map;

public class Observation{

	String note;
	PhotoData photoData;
	
	
	
	
	public Observation(PhotoData pd, String note){
		this.note= note;
		photoData = pd;
		
		
	}
	
	public void storePoly(DatabaseHelper db, Map<String, String> polys){
		if(photoData!= null)
			photoData.storePoly(db, polys);
		
	}
	
	
	public void storeDB(DatabaseHelper db) {
		
		if(photoData!= null)
			photoData.storeDB(db, note);
		
	}
	
	

	
}
