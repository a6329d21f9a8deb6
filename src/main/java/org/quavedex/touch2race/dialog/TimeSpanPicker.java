/*
 * Composite view that inflates three NumberPickers, for hours 0–23 and for minutes and seconds
 * 0–59, and exposes each value through getters and setters. It saves and restores the three values
 * itself, using a BaseSavedState subclass that writes them to a Parcel after the superclass state.
 */
package org.quavedex.touch2race.dialog;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import app.racetime.R;

/**
 * A view for selecting a time span specified in hours, minutes and seconds.
 */
public class TimeSpanPicker extends FrameLayout {
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private NumberPicker secondPicker;

    /**
     * The only constructor takes an AttributeSet, so the view is built from layout XML. The
     * inflated layout must contain all three selector ids, or the setup calls below throw.
     */
    public TimeSpanPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.time_span_picker, this, true);

        hourPicker = findViewById(R.id.hoursSelector);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);

        minutePicker = findViewById(R.id.minutesSelector);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);

        secondPicker = findViewById(R.id.secondsSelector);
        secondPicker.setMinValue(0);
        secondPicker.setMaxValue(59);
    }

    /**
     * Boxes the picker's int, which always lies within the range set in the constructor.
     */
    public Integer getCurrentHours() {
        return hourPicker.getValue();
    }

    public Integer getCurrentMinutes() {
        return minutePicker.getValue();
    }

    public Integer getCurrentSeconds() {
        return secondPicker.getValue();
    }

    /**
     * Casts without a check, so the state must come from onSaveInstanceState below. The superclass
     * state is restored before the three values.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        TimeSpanSavedState ss = (TimeSpanSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        setCurrentHours(ss.getHours());
        setCurrentMinutes(ss.getMinutes());
        setCurrentSeconds(ss.getSeconds());
    }

    /**
     * Wraps the superclass state so the view's own state is kept alongside the three picker
     * values.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new TimeSpanSavedState(superState, getCurrentHours(), getCurrentMinutes(), getCurrentSeconds());
    }

    /**
     * Auto-unboxes, so a null value throws NullPointerException.
     */
    public void setCurrentHours(Integer value) {
        hourPicker.setValue(value);
    }

    public void setCurrentMinutes(Integer value) {
        minutePicker.setValue(value);
    }

    public void setCurrentSeconds(Integer value) {
        secondPicker.setValue(value);
    }

    public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
    }


    /**
     * Carries hours, minutes and seconds through a Parcel when the view's state is saved.
     */
    private static class TimeSpanSavedState extends BaseSavedState {
        private final int hours;
        private final int minutes;
        private final int seconds;

        TimeSpanSavedState(Parcelable superState, int hours, int minutes, int seconds) {
            super(superState);
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
        }

        int getHours() {
            return hours;
        }

        public int getMinutes() {
            return minutes;
        }

        int getSeconds() {
            return seconds;
        }

        /**
         * The write order must match the Parcel constructor: superclass state, then hours,
         * minutes, seconds.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(hours);
            dest.writeInt(minutes);
            dest.writeInt(seconds);
        }

        /**
         * Lets the framework rebuild the saved state from a Parcel through the Parcel constructor.
         */
        public static final Creator<TimeSpanPicker.TimeSpanSavedState> CREATOR = new Creator<TimeSpanPicker.TimeSpanSavedState>() {
            @Override
            public TimeSpanPicker.TimeSpanSavedState createFromParcel(Parcel in) {
                return new TimeSpanPicker.TimeSpanSavedState(in);
            }

            @Override
            public TimeSpanPicker.TimeSpanSavedState[] newArray(int size) {
                return new TimeSpanPicker.TimeSpanSavedState[size];
            }
        };

        /**
         * Reads the values back in the order writeToParcel wrote them.
         */
        TimeSpanSavedState(Parcel in) {
            super(in);
            hours = in.readInt();
            minutes = in.readInt();
            seconds = in.readInt();
        }
    }

    public interface OnTimeChangedListener {
    }
}
