/*
 * Inflates or wraps the activity_reg_payment layout, whose root is a ConstraintLayout, and exposes
 * the amount, description and title texts, the skip button, the toolbar and a divider. Both
 * inflate overloads end in bind, which checks ten child IDs in a fixed order and throws a
 * NullPointerException naming the first one missing. Several verified views, among them the pay
 * button, are not stored, so code that needs them must look them up through getRoot.
 */
package app.timeslot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.racetime.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Binding for the payment activity.
 */
public final class RegPaymentBinding {
    /**
     * Returned by getRoot; also the way to reach views bind requires but the class does not keep.
     */
    private final ConstraintLayout rootView;

    public final TextView amount;

    /**
     * Comes from the view with ID button_skip; the field name differs from the ID.
     */
    public final Button skipButton;

    public final TextView description;

    public final TextView title;

    public final MaterialToolbar toolbar;

    /**
     * Holds the view with ID vdivider, not divider4; the constructor stores its vdivider argument
     * here.
     */
    public final View divider;

    /**
     * Takes all eleven views bind gathered; appbar, payButton, divider4 and scrollview are
     * accepted but not kept as fields.
     */
    private RegPaymentBinding(ConstraintLayout rootView, TextView amount, AppBarLayout appbar,
                              Button payButton, Button skipButton, TextView description,
                              View divider4, ScrollView scrollview, TextView title,
                              MaterialToolbar toolbar, View vdivider) {
        this.rootView = rootView;
        this.amount = amount;
        this.skipButton = skipButton;
        this.description = description;
        this.title = title;
        this.toolbar = toolbar;
        this.divider = vdivider;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static RegPaymentBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                            boolean attachToParent) {
        // Inflated detached so the parent only provides layout params; when attachToParent is
        // true, addView needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_reg_payment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static RegPaymentBinding inflate(LayoutInflater inflater) {
        // Null parent and false: no parent layout params and no attaching.
        return inflate(inflater, null, false);
    }

    public static RegPaymentBinding bind(View rootView) {
        int id;
        // id is set before every lookup, so on a break it names the view that failed, e.g. a
        // missing skip button leaves id at R.id.button_skip.
        missingId: {
            id = R.id.amount;
            TextView amount = rootView.findViewById(id);
            if (amount == null) {
                break missingId;
            }

            id = R.id.appbar;
            AppBarLayout appbar = rootView.findViewById(id);
            if (appbar == null) {
                break missingId;
            }

            // The pay button must exist for bind to succeed even though no field holds it.
            id = R.id.button_pay;
            Button payButton = rootView.findViewById(id);
            if (payButton == null) {
                break missingId;
            }

            id = R.id.button_skip;
            Button skipButton = rootView.findViewById(id);
            if (skipButton == null) {
                break missingId;
            }

            id = R.id.description;
            TextView description = rootView.findViewById(id);
            if (description == null) {
                break missingId;
            }

            id = R.id.divider4;
            View divider4 = rootView.findViewById(id);
            if (divider4 == null) {
                break missingId;
            }

            // The scroll container is checked for presence only and then dropped by the
            // constructor.
            id = R.id.scrollview;
            ScrollView scrollview = rootView.findViewById(id);
            if (scrollview == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = rootView.findViewById(id);
            if (title == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            // The last check; only when all ten lookups succeed does control reach the
            // constructor.
            id = R.id.vdivider;
            View vdivider = rootView.findViewById(id);
            if (vdivider == null) {
                break missingId;
            }

            // Throws ClassCastException if the layout's root is not a ConstraintLayout.
            return new RegPaymentBinding((ConstraintLayout) rootView, amount, appbar, payButton,
                    skipButton, description, divider4, scrollview, title, toolbar, vdivider);
        }
        // Converts the failed numeric ID into its resource name for the exception text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
