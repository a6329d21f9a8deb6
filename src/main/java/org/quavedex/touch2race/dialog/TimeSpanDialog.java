/*
 * Builds an alert dialog around an inflated TimeSpanPicker preset to the given hours, minutes and
 * seconds. Pressing the positive button hands the picker's current values to the listener. The
 * values are also saved in and restored from the dialog's instance state, so a recreated dialog
 * shows what was entered.
 */
package org.quavedex.touch2race.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.racetime.R;

/**
 * Dialog for entering a time span as hours, minutes and seconds.
 */
class TimeSpanDialog extends AlertDialog implements DialogInterface.OnClickListener, TimeSpanPicker.OnTimeChangedListener {
    interface TimeSpanListener {
        void onTimeChosen(TimeSpanPicker view, int hours, int minutes, int seconds);
    }

    private final TimeSpanDialog.TimeSpanListener listener;
    private TimeSpanPicker picker;

    /**
     * The hours, minutes and seconds arguments only preset the picker; a restored state overwrites
     * them in onRestoreInstanceState.
     */
    TimeSpanDialog(Context context, TimeSpanDialog.TimeSpanListener listener,
                   int hours, int minutes, int seconds) {
        super(context, 0);

        this.listener = listener;
        setIcon(0);

        Resources res = context.getResources();
        setTitle(res.getString(R.string.dlg_timespan__enter_time));
        setButton(DialogInterface.BUTTON_POSITIVE, res.getString(R.string.common_set), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(R.string.common_cancel), this);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated without a parent because setView attaches it to the dialog.
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.time_span_picker_dialog, null);
        setView(view);
        picker = view.findViewById(R.id.timeSpanPicker);
        picker.setCurrentHours(hours);
        picker.setCurrentMinutes(minutes);
        picker.setCurrentSeconds(seconds);
        picker.setOnTimeChangedListener(this);
    }

    /**
     * Only the positive button acts; the negative button falls through and the dialog just closes.
     */
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (listener != null) {
                    // Focus is cleared first, so a field still being edited gives up focus before
                    // the three values are read.
                    picker.clearFocus();
                    listener.onTimeChosen(picker, picker.getCurrentHours(), picker.getCurrentMinutes(), picker.getCurrentSeconds());
                }
                break;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        picker.setCurrentHours(savedInstanceState.getInt("hours"));
        picker.setCurrentMinutes(savedInstanceState.getInt("minutes"));
        picker.setCurrentSeconds(savedInstanceState.getInt("seconds"));
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt("hours", picker.getCurrentHours());
        state.putInt("minutes", picker.getCurrentMinutes());
        state.putInt("seconds", picker.getCurrentSeconds());
        return state;
    }
}
