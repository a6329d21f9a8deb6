/*
 * Shows the platform time picker, seeded with the hour and minute passed to newInstance and using
 * a 12- or 24-hour clock to match the device setting. It forwards the chosen time to a listener.
 * That listener comes from newInstance or, after recreation, from the parent fragment in onAttach.
 */
package org.quavedex.touch2race.dialog;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/** Allow the user to choose a time-of-day (without a date) */
public class TimeOfDayDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    public interface TimeOfDayListener {
        void onTimeChosen(int hour, int minute);
    }

    /**
     * Argument keys for the initial hour and minute written by newInstance and read by
     * onCreateDialog.
     */
    public static String HOUR_KEY = "H";
    public static String MINUTE_KEY = "M";
    /**
     * Held only as a field rather than in arguments, so after recreation it is null until onAttach
     * takes the recreated parent fragment that showed this dialog on its child fragment manager.
     */
    TimeOfDayListener listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A listener already set by newInstance is kept; the parent is used only when it
        // implements the interface.
        if (listener == null && getParentFragment() instanceof TimeOfDayListener) {
            listener = (TimeOfDayListener) getParentFragment();
        }
    }

    /**
     * The hour and minute go into the arguments so they survive recreation, while the listener is
     * only held in memory.
     */
    public static TimeOfDayDialog newInstance(int hours, int minutes, TimeOfDayListener listener) {
        TimeOfDayDialog f = new TimeOfDayDialog();
        f.listener = listener;

        Bundle args = new Bundle();
        args.putInt(HOUR_KEY, hours);
        args.putInt(MINUTE_KEY, minutes);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        int hour, minute;
        // Without arguments the picker falls back to the current hour and minute.
        if (args != null) {
            hour = args.getInt(HOUR_KEY);
            minute = args.getInt(MINUTE_KEY);
        } else {
            final Calendar now = Calendar.getInstance();
            hour = now.get(Calendar.HOUR_OF_DAY);
            minute = now.get(Calendar.MINUTE);
        }
        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // A null listener makes the chosen time go nowhere, for instance after recreation without
        // a listening parent.
        if (listener != null) {
            listener.onTimeChosen(hourOfDay, minute);
        }
    }
}
