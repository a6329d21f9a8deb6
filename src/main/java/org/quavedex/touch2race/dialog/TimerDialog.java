/*
 * Asks for a duration in seconds by showing a TimeSpanDialog as a dialog fragment. The initial
 * seconds from newInstance are split into hours, minutes and seconds, and the chosen values are
 * combined back into seconds. The result is then passed to the hosting activity.
 */
package org.quavedex.touch2race.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import app.racetime.R;

public class TimerDialog extends DialogFragment
{
    public interface TimeSelectedListener {
        void onDurationSelected(long seconds);
    }

    private static String INIT_VAL_KEY = "INIT_VAL";
    private TimeSelectedListener listener;

    /**
     * initialDuration is in seconds and is stored in the arguments under INIT_VAL_KEY.
     */
    public static TimerDialog newInstance(long initialDuration) {
        Bundle args = new Bundle();
        args.putLong(INIT_VAL_KEY, initialDuration);
        TimerDialog fragment = new TimerDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        int hours = 0, minutes = 0, seconds = 0;

        // Load the initial value
        Long timeVal = 0L;
        // On recreation timeVal stays 0 and the picker starts at zero, leaving TimeSpanDialog's
        // own restore to put back the entered values.
        if (savedInstanceState == null) {
            timeVal = getArguments().getLong(INIT_VAL_KEY);
        }

        // Split the time value into hours, minutes and seconds
        if (timeVal > 0) {
            // For example, 3725 seconds gives 1 hour, then (3725 - 3600) / 60 = 2 minutes, then
            // 3725 - 3600 - 120 = 5 seconds.
            hours = timeVal.intValue() / 60 / 60;
            minutes = (timeVal.intValue() - (hours * 60 * 60)) / 60;
            seconds = timeVal.intValue() - (hours * 60 * 60) - (minutes * 60);
        }

        // Prepare the dialog
        listener = (TimeSelectedListener)getActivity();

        AppCompatDialog dialog = new TimeSpanDialog(getActivity(),
            new TimeSpanDialog.TimeSpanListener() {
                @Override public void onTimeChosen(TimeSpanPicker view, int hours, int minutes, int seconds) {
                    // Recombines the parts into seconds, so 1 hour, 2 minutes and 5 seconds gives
                    // 3725.
                    listener.onDurationSelected(hours * 60 * 60 + minutes * 60 + seconds);
                }
            }, hours, minutes, seconds);
        dialog.setTitle(R.string.dlg_timer__timer_value);
        return dialog;
    }
}
