package ie.garlabex.cobweb.config;

import android.content.Intent;

/**
 * Class encapsulates a link between tasks in the configuration
 *
 */
public class Option {	
	/**
	 * This is the id of the target task. A non-numeric string makes the constructor throw
	 * NumberFormatException.
	 */
	int id;
	String optS;

	/**
	 * Constructor for class
	 * @param s The option associated with this link
	 * @param i The id of the task that this takes to
	 */
	public Option(String s, String i){
		optS = s;
		id = Integer.parseInt(i);
	}

	/**
	 * Once this button has been used, next task should be processed.
	 * @param c The Configuration object that this option is a part of
	 */
	public void nextTask(Configuration c) {
		//Once this button has been used, next task should be processed
		c.nextTask(id);
	}
	
	/**
	 * Creates a string form of the option chain. 
	 * This is used primarily for the ListActivity chain resulting values prior to being put into the spreadsheet to ensure spreadsheet consistency
	 * @param selOpt A selected option 
	 * @return The option string with the selected option appended to it, using a # as the delimiter
	 */
	public String createSelOpt(CharSequence selOpt){
		// For example, optS "Flood" with selOpt "Deep" gives "Flood#Deep".
		StringBuilder selected = new StringBuilder(optS);
		//append a # then selected option
		selected.append('#');
		selected.append(selOpt);
		return selected.toString();
	}

	/**
	 * Method leads to the string representation for the option being added to the Intent object
	 * @param i The Intent object that the option value is to be added to
	 */
	public void addToIntent(Intent i) {
		i.putExtra("OPTION", optS);
	}
}
