/*
 * Builds the note prompt from the notes_dialog layout and passes the typed text to the activity
 * when the store button is pressed.
 */
package ie.garlabex.cobweb.addons;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import ie.garlabex.cobweb.flooding.ObservationActivity;
import ie.garlabex.cobweb.flooding.R;

/**
 * The last step of a report: the note, which goes to ObservationActivity.store.
 */
@SuppressLint("ValidFragment")
public class NoteDialog extends DialogFragment {

	private final ObservationActivity oa;

	public NoteDialog(ObservationActivity oa) {
		this.oa = oa;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view = oa.getLayoutInflater().inflate(R.layout.notes_dialog, null);
		// With no cancel button and no way to cancel, store is the only way out; an empty field is
		// passed on as "".
		setCancelable(false);
		return new AlertDialog.Builder(oa).setTitle(R.string.enterNote).setView(view)
				.setPositiveButton(R.string.store_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The field is looked up in the inflated dialog view, not in the
						// activity's own layout.
						EditText note = (EditText) view.findViewById(R.id.note_text);
						oa.store(note.getText().toString());
					}
				}).create();
	}
}
