package ie.garlabex.cobweb.config;

import android.util.SparseArray;

import ie.garlabex.cobweb.ObservationResult;
import ie.garlabex.cobweb.flooding.ObservationActivity;

import java.util.List;
import java.util.Queue;

/**
 * Class contains the configuration of the application
 *
 */
public class Configuration {
	/**
	 * handleFirst needs graph to be non-null.
	 */
	private List<Task> graph;
	SparseArray<Task> sa;
	Task task;
	Option lastOption = null;

	/**
	 * This method handles the first layer of the configuration and populates the configuration with appropriate values
	 * @param oa The ObservationActivity associated with the configuration
	 */
	public void handleFirst(ObservationActivity oa){
		//create sparse array
		sa = new SparseArray<Task>();
		//put each task into sparse array
		for (Task t : graph){
			t.addTask(sa);
		}
		//take first element in configuration
		task = sa.get(1);
		//handle it and give values to the options
		task.handleTask(oa.getFragmentManager(), oa, lastOption);
	}
	
	public void actResult(ObservationActivity oa, int requestCode){
		//get id to go to
		int cid = task.nextChild(); 	//gets the first child as it should be the only one
		//otherwise -1 is given as a value and nothing changes 
		if (cid != -1){
			//get task and process it
			task = sa.get(cid);
			task.handleTask(oa.getFragmentManager(), oa, lastOption);
			// The request code is acted on only after moving to the child. Only POLYGON opens the
			// map.
			Task.handlePol(requestCode,oa);
		}
	}

	/**
	 * This will handle the onClick button for the specific List in the case of ListDialog, or for any other UI class
	 * @param q The Queue object which the resulting ObservationResult is to be added to 
	 * @param which The value of which button was clicked on
	 * @param oa The ObservationActivity associated with the configuration
	 */
	public void clicked(Queue<ObservationResult> q, int which, ObservationActivity oa) {
		// lastOption must be assigned before handleTask, which passes it on to the dialog or photo
		// intent.
		lastOption = task.addOR(q, which);
		lastOption.nextTask(this);
		task.handleTask(oa.getFragmentManager(), oa, lastOption);
	}

	/**
	 * This will change the next task to be processed by the associative array.
	 * @param id The next task's id for insertion 
	 */
	public void nextTask(int id) {
		//get task 
		task = sa.get(id);
	}
}
