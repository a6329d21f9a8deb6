/*
 * Inflates or wraps the activity_events layout, whose root must be a DrawerLayout, and exposes the
 * drawer, navigation view and toolbar once every required child view has been found. Both inflate
 * overloads build the view tree without attaching it, add it to the parent only on request, and
 * then hand it to bind, so every path runs the same lookup chain. bind stops at the first ID it
 * cannot find and throws a NullPointerException naming that resource, so a layout edit that drops
 * or renames any checked view fails when the screen is bound.
 */
package app.timeslot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import app.racetime.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

/**
 * Binding for the events activity.
 */
public final class ActivityEventsBinding {
    /**
     * Returned by getRoot; bind passes the root for both this and drawer, so the two fields hold
     * the same object.
     */
    private final DrawerLayout rootView;

    public final DrawerLayout drawer;

    public final NavigationView navigationView;

    public final MaterialToolbar toolbar;

    /**
     * Receives every view bind verified but keeps only four; the app bar, coordinator,
     * create-event button, events frame and linear layout must still exist in the layout or bind
     * throws.
     */
    private ActivityEventsBinding(DrawerLayout rootView, AppBarLayout appbar,
                                  CoordinatorLayout coordinator, FloatingActionButton createEvent,
                                  DrawerLayout drawer, NavigationView drawerView,
                                  FrameLayout eventsFrame, LinearLayout linearLayout,
                                  MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.drawer = drawer;
        this.navigationView = drawerView;
        this.toolbar = toolbar;
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    public static ActivityEventsBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                boolean attachToParent) {
        // The parent is passed only so the root gets that parent's layout params, with attaching
        // left to the step below. When attachToParent is true, parent must be non-null or addView
        // throws.
        View root = inflater.inflate(R.layout.activity_events, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityEventsBinding inflate(LayoutInflater inflater) {
        // With a null parent the root is inflated without parent layout params and is never
        // attached.
        return inflate(inflater, null, false);
    }

    public static ActivityEventsBinding bind(View rootView) {
        int id;
        // id is set before each lookup, so after a break out of this block it still holds the ID
        // that failed. For example, a missing toolbar leaves id equal to R.id.toolbar for the
        // message below.
        missingId: {
            id = R.id.appbar;
            AppBarLayout appbar = rootView.findViewById(id);
            if (appbar == null) {
                break missingId;
            }

            id = R.id.coordinator;
            CoordinatorLayout coordinator = rootView.findViewById(id);
            if (coordinator == null) {
                break missingId;
            }

            id = R.id.create_event;
            FloatingActionButton createEvent = rootView.findViewById(id);
            if (createEvent == null) {
                break missingId;
            }

            // The drawer is the root itself, not a child, so this cast throws ClassCastException
            // if the layout's root is any other type.
            DrawerLayout drawer = (DrawerLayout) rootView;

            id = R.id.drawer_view;
            NavigationView drawerView = rootView.findViewById(id);
            if (drawerView == null) {
                break missingId;
            }

            id = R.id.events_frame;
            FrameLayout eventsFrame = rootView.findViewById(id);
            if (eventsFrame == null) {
                break missingId;
            }

            id = R.id.linearLayout;
            LinearLayout linearLayout = rootView.findViewById(id);
            if (linearLayout == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            return new ActivityEventsBinding((DrawerLayout) rootView, appbar, coordinator,
                    createEvent, drawer, drawerView, eventsFrame, linearLayout, toolbar);
        }
        // getResourceName turns the numeric ID into its readable resource name for the exception
        // text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
