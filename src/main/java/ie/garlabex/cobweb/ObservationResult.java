/*
 * Holds one chosen answer, an integer state and an option string. It can be written to and read
 * back from a line stream, stored against an observation id, and emitted as JSON.
 */
package ie.garlabex.cobweb;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObservationResult implements Comparable<ObservationResult>{
	
	/**
	 * Reads the two lines in the order send writes them, state first and then option; a
	 * non-numeric first line throws NumberFormatException.
	 */
	public ObservationResult(BufferedReader br) throws IOException{
		state = Integer.parseInt(br.readLine());
		option = br.readLine();
	}
	
	public void send(PrintWriter pw){
		pw.println(state);
		pw.println(option);
	}
	
	public ObservationResult(int state, String option){
		this.state = state;
		this.option = option;
	}
	
	int state;
	String option;
	
	public void addToBuilder(StringBuilder sb){
		sb.append(option);
	}
	
	public void storeDB(DatabaseHelper db, String oid) {
		db.insertRes(oid, state, option);
		Log.d("obsid", oid);
	}
	
	public void jsonProp2(JSONObject jo)throws JSONException{
		jo.put("id", "fieldcontain-select-" + state);
		jo.put("label", "Floodies");
		jo.put("val", option);
		
	}
	public void jsonProp(JSONArray jArr) throws JSONException {
		jArr.put(option);
		
	}

	/**
	 * Hashes only the option, which stays consistent with equals because equal results share an
	 * option.
	 */
	@Override
	public int hashCode(){
		return option.hashCode();
		
	}
	@Override
	public boolean equals(Object other){
		ObservationResult or = (ObservationResult) other;
		return state == or.state && option.equals(or.option);
	}

	/**
	 * Orders by state, then by option, so equal results compare as 0.
	 */
	@Override
	public int compareTo(ObservationResult anotherProp) {
		
		return state != anotherProp.state? Integer.compare(state, anotherProp.state) : option.compareTo(anotherProp.option);
	}
}
