/*
 * Finds and holds the views of the activity_event_details layout: a root CoordinatorLayout, a
 * NoAnimViewPager and a register button. inflate builds the view tree and hands it to bind. bind
 * looks up each child by id and throws, naming the resource, if one is missing.
 */
package app.timeslot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.racetime.R;

import org.quavedex.touch2race.widget.NoAnimViewPager;

public final class ActivityEventDetailsBinding {

    private final CoordinatorLayout root;

    public final CoordinatorLayout coordinator;

    public final NoAnimViewPager pager;

    public final Button registerButton;

    private ActivityEventDetailsBinding(CoordinatorLayout root, CoordinatorLayout coordinator,
                                 NoAnimViewPager pager, Button registerButton) {
        this.root = root;
        this.coordinator = coordinator;
        this.pager = pager;
        this.registerButton = registerButton;
    }

    public static ActivityEventDetailsBinding bind(View rootView) {
        int id;
        // The root itself also serves as coordinator, so a root of any other type fails here with
        // a ClassCastException.
        CoordinatorLayout root = (CoordinatorLayout) rootView;
        // id always holds the last id looked up, so the exception below names the first view that
        // was not found.
        id = R.id.pager;
        NoAnimViewPager pager = rootView.findViewById(id);
        if (pager != null) {
            id = R.id.registerMe;
            Button registerButton = rootView.findViewById(id);
            if (registerButton != null) {
                return new ActivityEventDetailsBinding(root, root, pager, registerButton);
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static ActivityEventDetailsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityEventDetailsBinding inflate(LayoutInflater inflater,
                                               ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching so that bind receives the layout's own root. When
        // attachToParent is true, parent must be non-null.
        View root = inflater.inflate(R.layout.activity_event_details, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public CoordinatorLayout getRoot() {
        return root;
    }
}
