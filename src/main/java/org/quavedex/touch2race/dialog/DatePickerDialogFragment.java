/*
 * Shows a platform DatePickerDialog preset to a given Calendar, or to the current date, and passes
 * the chosen date to a DateSelectedListener. The listener comes from newInstance or setListener,
 * or else from the host Activity when the fragment attaches. The Calendar travels in the
 * arguments, but a directly set listener is held only in a field.
 */
package org.quavedex.touch2race.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * DatePickerDialogFragment pops up a dialog to select a date.
 */
public class DatePickerDialogFragment extends androidx.fragment.app.DialogFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * Not kept in the arguments, so after recreation only an Activity that implements
     * DateSelectedListener can supply it.
     */
    private DateSelectedListener listener;

    public static DatePickerDialogFragment newInstance(Calendar calendar, DateSelectedListener listener) {
        DatePickerDialogFragment d = new DatePickerDialogFragment();
        if (listener != null) d.setListener(listener);
        if (calendar != null) {
            Bundle bundle = new Bundle();
            // The Calendar is stored in the arguments as a Serializable and restored in onCreateDialog.
            bundle.putSerializable("date", calendar);
            d.setArguments(bundle);
        }

        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Bundle args = this.getArguments();
        Calendar calendar;
        // Without a stored date the dialog opens on the current date.
        if (args != null && args.containsKey("date")) {
            calendar = (Calendar) args.getSerializable("date");
        } else {
            calendar = Calendar.getInstance();
        }

        return new DatePickerDialog(
                this.getActivity(),
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    public void setListener(DateSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * A listener set earlier takes precedence; the Activity is used only when none was set.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (this.listener == null && activity instanceof DateSelectedListener) {
            this.listener = (DateSelectedListener) activity;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Starts from now in the configuration's locale, so only year, month and day change and
        // the time of day stays current. Month is zero-based as DatePicker gives it, e.g. 0 is
        // January.
        Calendar calendar = Calendar.getInstance(getActivity().getResources().getConfiguration().locale);
        calendar.set(year, month, dayOfMonth);
        // With no listener (recreated, and the Activity does not implement DateSelectedListener)
        // the date is dropped and the dialog just closes.
        if (this.listener != null) this.listener.onDateSelected(calendar);
        this.dismiss();
    }

    public interface DateSelectedListener {
        void onDateSelected(Calendar calendar);
    }
}
