package ie.garlabex.cobweb.wifi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.Map;

/**
 * Class to pop up list of users that we want to share an observation to
 */
@SuppressLint("ValidFragment")
public class ShareDialog extends  DialogFragment implements DialogInterface.OnClickListener{
	
	private Activity context;
	private String[] tagList;
	// user ids matching the entries of tagList
	private String[] idList;
	Handler handler;
	ProgressDialog progress;
	private Map<String, String> users;
	String observationId;
	
	/**
	 * constructor for the dialog
	 * 
	 * @param context the current activity
	 * @param userS a map of users to share to
	 * @param myID the name of the current user
	 * @param observationId ID of the observation
	 */
	@SuppressLint("ValidFragment")
	public ShareDialog(Activity context, Map<String,String> userS, String myID,String observationId){
		super();
		this.context = context;
		handler = new Handler();
		progress = new ProgressDialog(context);
		progress.setMessage("Sharing Observation");
		this.observationId = observationId;
		users = userS;
		
		//add all userlist
		// ignore myself
		int i = 0; 
		// Names are map values and ids are keys; each array has one slot fewer than the map, so
		// exactly one value must equal myID.
		tagList = new String[userS.size() - 1];
		idList = new String[userS.size() - 1];
		Log.d("Share",myID);
		for(Map.Entry<String, String> entry : userS.entrySet()){
			String s = entry.getValue();
			Log.d("Share",s);
			if(!s.equals(myID)){
				tagList[i] = s;
				idList[i] = entry.getKey();
				// i only advances for other users, so tagList and idList stay aligned by index.
				i++;
			}
		}
		
	}
	
	/**
	 * Create a dialog for getting which user to share to
	 * @param savedInstanceState 
	 */
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Item clicks go to this class's onClick, whose position indexes both arrays.
        builder.setTitle("Choose a user")
               .setItems(tagList, this);
        // Set the action buttons
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nothing to do here; pressing the button already closes the dialog.
				return;
			}
        });
        return builder.create();
			
	}
	
	/**
	 * onClick used to share a thread to the selected user
	 * @param dialog 
	 * @param pos the selected list position
	 */
	@Override
	public void onClick(DialogInterface dialog, int pos) {
		// Posted so the progress dialog is shown on the handler's thread, the one that built this
		// dialog.
		handler.post(new Runnable() {

			@Override
			public void run() {
				progress.show();
			
			}	
			
		});
		//get the servers userId for this user
		Comms.shareThread(observationId,idList[pos],context,this);
	}
	
	
	/**
	 * close of progress dialog
	 */
	public void dismissPro(){
		// Posting lets this be called from any thread, while the dismissal itself runs on the
		// handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				progress.dismiss();
				Log.d("Share","Dismiss sharing progress");
			}	
		});
		
	}
}
