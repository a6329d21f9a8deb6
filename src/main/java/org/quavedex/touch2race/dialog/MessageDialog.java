/*
 * Shows a Material alert dialog with a message, an optional title and icon, and an OK button that
 * only dismisses it. newInstance stores these values in the arguments and onCreateDialog reads
 * them back, so they survive recreation.
 */
package org.quavedex.touch2race.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;

import app.racetime.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * MessageDialog is a generic complex Dialog, built as DialogFragment, which displays an icon,
 * title and a message body, with an OK button to dismiss.
 */
public class MessageDialog extends androidx.fragment.app.DialogFragment {
    /**
     * Title and icon keys are added only when non-null, and onCreateDialog sets each only if its
     * key is present. The message is always stored, even when null.
     */
    public static MessageDialog newInstance(String title, String message, Integer iconResourceId) {
        MessageDialog dialog = new MessageDialog();

        Bundle args = new Bundle();
        args.putString("_MESSAGE", message);
        if (title != null) {
            args.putString("_TITLE", title);
        }
        if (iconResourceId != null) {
            args.putInt("_ICON_RES", iconResourceId);
        }
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the AlertDialog
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        inflater.inflate(R.layout.dialog_checkpoint, null);

        // Arguments are assumed present, as newInstance always sets them; a MessageDialog created
        // another way would fail on the next line.
        Bundle args = this.getArguments();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity())
                .setMessage(args.getString("_MESSAGE"))
                .setPositiveButton(R.string.common_ok, null);

        if (args.containsKey("_TITLE")) {
            builder.setTitle(args.getString("_TITLE"));
        }
        if (args.containsKey("_ICON_RES")) {
            builder.setIcon(args.getInt("_ICON_RES"));
        }

        return builder.create();
    }
}
