/*
 * Inflates or wraps the activity_set_time layout, whose root is a ConstraintLayout, and exposes
 * the absolute-time input and its layout, the time indicator, the timestamps RecyclerView and the
 * toolbar. inflate builds the tree detached, optionally adds it to the parent, and passes it to
 * bind. bind checks eight child IDs in a fixed order and throws a NullPointerException naming the
 * first one missing, so each of them, the dividers included, must stay in the layout for this
 * screen to bind.
 */
package app.timeslot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binding for the set time activity.
 */
public final class ActivitySetTimeBinding {
    /**
     * Returned by getRoot; unlike some other screens' root, it is not also exposed under a second
     * field name.
     */
    private final ConstraintLayout rootView;

    /**
     * The text field inside timeInputLayout; both are kept, so code can reach the raw input and
     * the surrounding input layout.
     */
    public final TextInputEditText timeAbsolute;

    public final TextView timeIndicator;

    public final TextInputLayout timeInputLayout;

    /**
     * The list view for timestamps; an adapter and layout manager are not set here and must be
     * supplied by the caller.
     */
    public final RecyclerView timestamps;

    public final MaterialToolbar toolbar;

    /**
     * appbar, divider2 and divider3 are required by bind but not stored; the other five views and
     * the root become fields.
     */
    private ActivitySetTimeBinding(ConstraintLayout rootView, AppBarLayout appbar, View divider2,
                                   View divider3, TextInputEditText timeAbsolute,
                                   TextView timeIndicator, TextInputLayout timeInputLayout,
                                   RecyclerView timestamps, MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.timeAbsolute = timeAbsolute;
        this.timeIndicator = timeIndicator;
        this.timeInputLayout = timeInputLayout;
        this.timestamps = timestamps;
        this.toolbar = toolbar;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ActivitySetTimeBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                 boolean attachToParent) {
        // Inflated with attachToParent false so the parent only supplies layout params; a true
        // flag then needs a non-null parent for addView.
        View root = inflater.inflate(R.layout.activity_set_time, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivitySetTimeBinding inflate(LayoutInflater inflater) {
        // A null parent means the root gets no parent layout params and stays unattached.
        return inflate(inflater, null, false);
    }

    public static ActivitySetTimeBinding bind(View rootView) {
        int id;
        // id is updated before every lookup so a break leaves it on the failing view; for example
        // a missing RecyclerView makes the message name R.id.timestamps.
        missingId: {
            id = R.id.appbar;
            AppBarLayout appbar = rootView.findViewById(id);
            if (appbar == null) {
                break missingId;
            }

            // The dividers are looked up as plain Views because bind only checks that they exist.
            id = R.id.divider2;
            View divider2 = rootView.findViewById(id);
            if (divider2 == null) {
                break missingId;
            }

            id = R.id.divider3;
            View divider3 = rootView.findViewById(id);
            if (divider3 == null) {
                break missingId;
            }

            id = R.id.time_absolute;
            TextInputEditText timeAbsolute = rootView.findViewById(id);
            if (timeAbsolute == null) {
                break missingId;
            }

            id = R.id.time_indicator;
            TextView timeIndicator = rootView.findViewById(id);
            if (timeIndicator == null) {
                break missingId;
            }

            id = R.id.timeInputLayout;
            TextInputLayout timeInputLayout = rootView.findViewById(id);
            if (timeInputLayout == null) {
                break missingId;
            }

            // The cast to RecyclerView is implicit in the assignment; a view with this ID of
            // another type would throw ClassCastException.
            id = R.id.timestamps;
            RecyclerView timestamps = rootView.findViewById(id);
            if (timestamps == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if the layout's root is not a
            // ConstraintLayout.
            return new ActivitySetTimeBinding((ConstraintLayout) rootView, appbar, divider2,
                    divider3, timeAbsolute, timeIndicator, timeInputLayout, timestamps, toolbar);
        }
        // Reached only after a break, turning the failed ID into a readable resource name for the
        // exception.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
