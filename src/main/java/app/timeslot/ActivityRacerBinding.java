/*
 * Inflates or wraps the activity_racer layout, whose root is a CoordinatorLayout, and exposes the
 * main action button, message text, message box and progress bar after confirming each exists.
 * Both inflate overloads end in bind, which checks the IDs in a fixed order and throws a
 * NullPointerException naming the first one not found. The root also serves as the coordinator
 * field.
 */
package app.timeslot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.racetime.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Binding for the racer activity.
 */
public final class ActivityRacerBinding {
    private final CoordinatorLayout rootView;

    /**
     * The same object as rootView, because bind casts the root instead of looking up a child.
     */
    public final CoordinatorLayout coordinator;

    public final FloatingActionButton mainAction;

    public final TextView message;

    public final LinearLayout messageBox;

    public final ProgressBar progressBar;

    /**
     * bottomPanel has to be present for bind to succeed but is not kept; code that needs it must
     * look it up through the root.
     */
    private ActivityRacerBinding(CoordinatorLayout rootView, RelativeLayout bottomPanel,
                                 CoordinatorLayout coordinator, FloatingActionButton mainAction,
                                 TextView message, LinearLayout messageBox, ProgressBar progressBar) {
        this.rootView = rootView;
        this.coordinator = coordinator;
        this.mainAction = mainAction;
        this.message = message;
        this.messageBox = messageBox;
        this.progressBar = progressBar;
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    public static ActivityRacerBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                               boolean attachToParent) {
        // attachToParent true with a null parent makes addView throw; the single-argument overload
        // avoids this by passing false.
        View root = inflater.inflate(R.layout.activity_racer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityRacerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityRacerBinding bind(View rootView) {
        int id;
        missingId: {
            // Checks run in this order, so if both bottomPanel and message are missing, the error
            // names bottomPanel.
            id = R.id.bottomPanel;
            RelativeLayout bottomPanel = rootView.findViewById(id);
            if (bottomPanel == null) {
                break missingId;
            }

            // Throws ClassCastException if the layout's root is not a CoordinatorLayout.
            CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

            id = R.id.mainAction;
            FloatingActionButton mainAction = rootView.findViewById(id);
            if (mainAction == null) {
                break missingId;
            }

            id = R.id.message;
            TextView message = rootView.findViewById(id);
            if (message == null) {
                break missingId;
            }

            id = R.id.messageBox;
            LinearLayout messageBox = rootView.findViewById(id);
            if (messageBox == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = rootView.findViewById(id);
            if (progressBar == null) {
                break missingId;
            }

            return new ActivityRacerBinding((CoordinatorLayout) rootView, bottomPanel, coordinator,
                    mainAction, message, messageBox, progressBar);
        }
        // Only reached through a break, so id holds the ID whose lookup returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
