/*
 * Shows one question from ObservationActivity as a list dialog that cannot be cancelled. Each tap
 * goes straight to the caller's listener together with the option's position in the list.
 */
package ie.garlabex.cobweb.addons;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ie.garlabex.cobweb.config.Option;
import ie.garlabex.cobweb.flooding.ObservationActivity;

import java.util.ArrayList;

/**
 * Asks one question of the configuration: a tap on an option calls the listener with its index.
 */
@SuppressLint("ValidFragment")
public class ListDialog extends DialogFragment {

	/**
	 * This is the activity whose context builds the dialog.
	 */
	private final ObservationActivity oa;
	private final ArrayList<String> options;
	private final DialogInterface.OnClickListener listener;
	private final String question;

	public ListDialog(ObservationActivity oa, ArrayList<String> options, DialogInterface.OnClickListener listener,
			String question, Option lastOption) {
		this.oa = oa;
		this.options = options;
		this.listener = listener;
		this.question = question;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The question can only be answered, not dismissed, so the report keeps its path.
		setCancelable(false);
		// The list is copied to an array in its own order, so the index the listener receives is
		// the option's position in the options list.
		return new AlertDialog.Builder(oa).setTitle(question)
				.setItems(options.toArray(new String[options.size()]), listener).create();
	}
}
