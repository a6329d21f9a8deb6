/*
 * Inflates or wraps the activity_reg_information layout, whose root is a CoordinatorLayout, and
 * exposes the display-name input and its layout, the submit and withdraw buttons, the time slot
 * text with its section, and the toolbar. Both inflate overloads hand the new tree to bind, which
 * looks up eleven child IDs in a fixed order and casts the root for the coordinator. The first ID
 * not found ends the chain with a NullPointerException naming it. Views bind requires but the
 * class does not keep still limit which layout edits are allowed.
 */
package app.timeslot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.racetime.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binding for the information activity.
 */
public final class ActivityRegInformationBinding {
    private final CoordinatorLayout rootView;

    /**
     * The editable field; displayNameLayout wraps it and is kept separately so the surrounding
     * input layout can be reached as well.
     */
    public final TextInputEditText displayName;

    public final TextInputLayout displayNameLayout;

    public final Button submit;

    /**
     * The time slot text, nested in timeSlotSection, which is kept so the whole section can be
     * reached, not just its text.
     */
    public final TextView timeSlot;

    public final LinearLayout timeSlotSection;

    public final MaterialToolbar toolbar;

    public final Button withdraw;

    /**
     * Takes all fourteen views bind gathers, but only the root and seven others become fields; the
     * app bar, buttons row, coordinator, both dividers and nameSection are accepted and dropped.
     */
    private ActivityRegInformationBinding(CoordinatorLayout rootView, AppBarLayout appbar,
                                          LinearLayout buttons, CoordinatorLayout coordinator,
                                          TextInputEditText displayName,
                                          TextInputLayout displayNameLayout, View divider5,
                                          View divider6, LinearLayout nameSection, Button submit,
                                          TextView timeSlot, LinearLayout timeSlotSection,
                                          MaterialToolbar toolbar, Button withdraw) {
        this.rootView = rootView;
        this.displayName = displayName;
        this.displayNameLayout = displayNameLayout;
        this.submit = submit;
        this.timeSlot = timeSlot;
        this.timeSlotSection = timeSlotSection;
        this.toolbar = toolbar;
        this.withdraw = withdraw;
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static ActivityRegInformationBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                        boolean attachToParent) {
        // Inflated detached so the parent only supplies layout params; when attachToParent is true
        // the parent must be non-null for addView.
        View root = inflater.inflate(R.layout.activity_reg_information, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityRegInformationBinding inflate(LayoutInflater inflater) {
        // Passing a null parent with false means no layout params from a parent and no attaching.
        return inflate(inflater, null, false);
    }

    public static ActivityRegInformationBinding bind(View rootView) {
        int id;
        // Each lookup below sets id first; a break leaves id on the failed view, e.g. a missing
        // withdraw button makes the message name R.id.withdraw.
        missingId: {
            id = R.id.appbar;
            AppBarLayout appbar = rootView.findViewById(id);
            if (appbar == null) {
                break missingId;
            }

            id = R.id.buttons;
            LinearLayout buttons = rootView.findViewById(id);
            if (buttons == null) {
                break missingId;
            }

            // Throws ClassCastException if the layout's root is not a CoordinatorLayout; no null
            // check is needed because rootView is already dereferenced above.
            CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

            id = R.id.display_name;
            TextInputEditText displayName = rootView.findViewById(id);
            if (displayName == null) {
                break missingId;
            }

            id = R.id.display_name_layout;
            TextInputLayout displayNameLayout = rootView.findViewById(id);
            if (displayNameLayout == null) {
                break missingId;
            }

            // Plain View lookups: bind only needs the dividers to exist, whatever their type, and
            // the constructor drops them.
            id = R.id.divider5;
            View divider5 = rootView.findViewById(id);
            if (divider5 == null) {
                break missingId;
            }

            id = R.id.divider6;
            View divider6 = rootView.findViewById(id);
            if (divider6 == null) {
                break missingId;
            }

            // nameSection must exist for binding to succeed even though no field holds it.
            id = R.id.nameSection;
            LinearLayout nameSection = rootView.findViewById(id);
            if (nameSection == null) {
                break missingId;
            }

            id = R.id.submit;
            Button submit = rootView.findViewById(id);
            if (submit == null) {
                break missingId;
            }

            id = R.id.timeSlot;
            TextView timeSlot = rootView.findViewById(id);
            if (timeSlot == null) {
                break missingId;
            }

            id = R.id.timeSlotSection;
            LinearLayout timeSlotSection = rootView.findViewById(id);
            if (timeSlotSection == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            // The last check; only when all eleven lookups succeed does control reach the
            // constructor call.
            id = R.id.withdraw;
            Button withdraw = rootView.findViewById(id);
            if (withdraw == null) {
                break missingId;
            }

            return new ActivityRegInformationBinding((CoordinatorLayout) rootView, appbar, buttons,
                    coordinator, displayName, displayNameLayout, divider5, divider6, nameSection,
                    submit, timeSlot, timeSlotSection, toolbar, withdraw);
        }
        // getResourceName turns the numeric ID into the resource name used in the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
