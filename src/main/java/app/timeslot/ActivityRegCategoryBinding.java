/*
 * Inflates or wraps the activity_reg_category layout, whose root is a CoordinatorLayout, and
 * exposes its list, submit button and toolbar. inflate builds the tree, optionally attaches it,
 * and passes it to bind, which checks the app bar, list, submit button and toolbar in that order.
 * The first missing view stops the chain with a NullPointerException naming its ID.
 */
package app.timeslot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.racetime.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Binding for the category activity.
 */
public final class ActivityRegCategoryBinding {
    private final CoordinatorLayout rootView;

    public final ListView list;

    public final Button submit;

    public final MaterialToolbar toolbar;

    /**
     * appbar and coordinator are required by bind but not kept; coordinator is the root, which
     * getRoot still returns.
     */
    private ActivityRegCategoryBinding(CoordinatorLayout rootView, AppBarLayout appbar,
                                       CoordinatorLayout coordinator, ListView list, Button submit,
                                       MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.list = list;
        this.submit = submit;
        this.toolbar = toolbar;
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static ActivityRegCategoryBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                     boolean attachToParent) {
        // The root is not attached during inflation; the explicit addView below does that, and
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_reg_category, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityRegCategoryBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityRegCategoryBinding bind(View rootView) {
        int id;
        missingId: {
            // id is reassigned before each lookup so the message after the block names the view
            // that was missing.
            id = R.id.appbar;
            AppBarLayout appbar = rootView.findViewById(id);
            if (appbar == null) {
                break missingId;
            }

            // Throws ClassCastException if the root is not a CoordinatorLayout.
            CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

            id = R.id.list;
            ListView list = rootView.findViewById(id);
            if (list == null) {
                break missingId;
            }

            id = R.id.submit;
            Button submit = rootView.findViewById(id);
            if (submit == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            return new ActivityRegCategoryBinding((CoordinatorLayout) rootView, appbar, coordinator,
                    list, submit, toolbar);
        }
        // Reached only after a break, turning the failed ID into a readable resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
