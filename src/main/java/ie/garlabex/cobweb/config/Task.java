package ie.garlabex.cobweb.config;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.util.SparseArray;

import com.google.gson.annotations.SerializedName;

import ie.garlabex.cobweb.ObservationResult;
import ie.garlabex.cobweb.addons.ListDialog;
import ie.garlabex.cobweb.addons.NoteDialog;
import ie.garlabex.cobweb.addons.PhotoGroupActivity;
import ie.garlabex.cobweb.addons.PolygonLayerMap;
import ie.garlabex.cobweb.flooding.ObservationActivity;
import ie.garlabex.cobweb.flooding.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Class handles a single task in the configuration
 *
 */
public class Task implements Comparable<Task>{	
	/**
	 * These are request codes. POLYGON triggers the map in handlePol, P2 marks the map's result
	 * for pol2Add, and OTHER is used for every other photo.
	 */
	private static final int P2 = 105, POLYGON = 104, OTHER = 106; //p2 polygon marking
	@SerializedName("value_type")
	private String valueType;
	String question;
	/**
	 * The constructor does not set id. addTask stores the task under whatever value id holds.
	 */
	int id;
	/**
	 * Maps each option label to the id of the task it leads to, stored as a string.
	 */
	Map<String, String> children; 
	
	/**
	 * Constructor for the task containing values for a couple of simpler variables
	 * @param desc Not used
	 * @param type The class type of the element
	 * @param q The question to elicit the resulting information
	 */
	public Task(String desc, String type, String q){
		valueType = type;
		question = q;
		children = new HashMap<String, String>();
	}

	/**
	 * This method handles the task in the map of tasks. It creates the relevant dialogs or activities required to display such
	 * @param fm The FragmentManager to display the dialog fragments
	 * @param oa The ObservationActivity that starts the dialogs or activities
	 * @param lastOption The option that preceded this task
	 */
	public void handleTask(FragmentManager fm, ObservationActivity oa, Option lastOption) {
		//task types can be - list dropdown, plain note, image taking and others
		if (valueType.equals("Select")){
			//create list dropdown wrapper
			createDialog(oa, fm, lastOption);	//contains dialog creation as method 
		}
		else if (valueType.equals("notes")){
			NoteDialog nd = new NoteDialog(oa);
			nd.show(fm, "notes");
		}
		else if (valueType.equals("picture+marker")){
			// The modes passed are 0 plain, 1 marker, 2 polyline, and 3 marker plus polyline.
			photoIntent(1,lastOption, oa, OTHER);
		}
		else if (valueType.equals("picture+marker+polyline")){
			photoIntent(3, lastOption, oa, OTHER);
		}
		else if (valueType.equals("picture")){
			photoIntent(0, lastOption, oa, OTHER);
		}
		else if (valueType.equals("picture+polyline")){
			photoIntent(2, lastOption, oa, OTHER);
		}
		else if (valueType.equals("picture+polygon")){
			// Mode 0 is used like a plain photo, but POLYGON makes handlePol open the map
			// afterwards.
			photoIntent(0, lastOption, oa, POLYGON);
		}
		else{
			// An unrecognised value type falls back to a plain photo.
			photoIntent(0, lastOption, oa, OTHER);
		}
	}
	
	/**
	 * Starts the intent activity to take a photo. By default this takes a photo without a notes marker being placed on it.
	 * If the mode is set to 1, then the photo can be annotated out with the options of adding notes.
	 * If mode is set to 2, then the photo will be annotated with the option of adding a polyline and then notes.
	 * If mode is set to 3, then the photo will be annotated with the option of adding a polyline and then notes.
	 * @param mode The mode of photo taking to be performed.
	 * @param lastOption The option that preceded this photo
	 * @param fragAc The activity that starts the photo activity
	 * @param requestCode The code used to signify what should happen once the result of this intent is received.
	 */
	private void photoIntent(int mode, Option lastOption, Activity fragAc, int requestCode){
		//create intent and pass in 	
		Intent takePictureIntent = new Intent(fragAc, PhotoGroupActivity.class);
		takePictureIntent.putExtra("MODE", mode);
		// lastOption must not be null here, so a photo task reached without a preceding option
		// cannot start.
		lastOption.addToIntent(takePictureIntent);
		fragAc.startActivityForResult(takePictureIntent, requestCode);
	}

	/**
	 * Gets the next task if there is any else return -1
	 * @return The id of the next task, or -1 if there is none
	 */
	public int nextChild(){
		List<String> lst = childrenArr();
		//if not leaf
		if (lst.size() != 0){
			// The key-set order of a HashMap is unspecified, so the result is only determinate
			// when there is exactly one child.
			return Integer.parseInt(children.get(lst.get(0)));
		}
		else
			return -1;	//else return marker 
	}

	/**
	 * Method handles the result of the called activity. If the photo is to be placed on a polygon, then the PolygonLayerMap is opened using an intent.
	 * @param requestCode The requestCode unique reference to the intent.
	 * @param fragAc The Activity that the created intent is linked to.
	 */
	public static void handlePol(int requestCode, Activity fragAc) {
		//if it is a marking thing
		if (requestCode == POLYGON){
			//create new intent
			Intent mapintent = new Intent(fragAc, PolygonLayerMap.class);
			//click and add object to layer on map
			fragAc.startActivityForResult(mapintent,P2);
		}
	}

	/**
	 * This method adds the polygon value into a map with its linked location as a variable
	 * @param requestCode The requestCode official code associated with the next sequence of events
	 * @param pGon Map to add this entry to, containing key = locations and entries = polygon string values
	 * @param oid The key to enter this map. 
	 * @param data The values go into Intent object
	 * @return True if the polygon value was added; False if the polygon value hasn't been added
	 */
	public static boolean pol2Add(int requestCode,
			Map<String, String> pGon, String oid, Intent data) {
		//grab polygon for map and add it under the given key
		if (requestCode == P2){
			// The stored value is null if the result carries no "polygon" extra.
			pGon.put(oid, data.getStringExtra("polygon"));
			return true;
		}
		return false;
	}

	public void addTask(SparseArray<Task> sa) {
		sa.put(id, this);
	}

	/**
	 * Method returns the children associated with the Task
	 * @return The String children associated as a list
	 */
	private ArrayList<String> childrenArr() {
		//return List of the key set 
		return new ArrayList<String>(children.keySet());
	}


	/**
	 * @param oa The ObservationActivity that the dialog belongs to
	 * @param fm  The FragmentManager to display the dialog fragments
	 * @param lastOption The previous option in the chain processed
	 */
	public void createDialog(ObservationActivity oa, FragmentManager fm, Option lastOption) {
		// childrenArr builds a new list on each call. addOR relies on the same iteration order
		// while children is unchanged, so that which matches the row shown.
		ListDialog ld = new ListDialog(oa, childrenArr(), oa, question, lastOption);
		ld.show(fm, oa.getString(R.string.select));
	}

	/**
	 * An override implementation of compare to
	 * @param o An object of type Task to compare to.
	 * @return -1 if this id is smaller, 0 if equal, 1 if larger
	 */
	@Override
	public int compareTo(Task o) {
		if (id < o.id) return -1;
	    if (id == o.id) return 0;
	    return 1;
	}

	/**
	 * Method assumes that it is a linear list and adds all options
	 * @param q  The Queue of ObservationResult to add the new ObservationResult to.
	 * @param which The index of which item was clicked.
	 * @return  The option picked representing which must exist in the list
	 */
	public Option addOR(Queue<ObservationResult> q, int which) {
		// create ObservationResult and add to q
		//assumed whatever was given must be in the arraylist
		String option = childrenArr().get(which);
		ObservationResult res = new ObservationResult(id, option);
		q.add(res);
		//option must exist as a string in this list
		return new Option(option, children.get(option));	
	}

}
