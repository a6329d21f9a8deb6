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
     * A null title or icon is left out of the arguments, so the dialog shows no title or icon.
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
        dialog.x1(args);

        return dialog;
    }

    @Override
    public Dialog Q1(Bundle savedInstanceState) {
        // Build the AlertDialog
        LayoutInflater inflater = this.s().getLayoutInflater();
        // The inflated view is not kept or used.
        inflater.inflate(R.layout.dialog_checkpoint, null);

        Bundle args = this.x();
        // Requires arguments from newInstance; a dialog without them throws here.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(s())
                .i(args.getString("_MESSAGE"))
                .o(R.string.common_ok, null);

        if (args.containsKey("_TITLE")) {
            builder.r(args.getString("_TITLE"));
        }
        if (args.containsKey("_ICON_RES")) {
            builder.A(args.getInt("_ICON_RES"));
        }

        return builder.a();
    }
}
