/*
 * Looks up the empty-state text, the events list and the progress bar of a public events layout,
 * and holds them with the RelativeLayout root. inflate always goes through bind. bind returns a
 * binding only when all three views exist and otherwise throws a NullPointerException naming the
 * missing one.
 */
package app.timeslot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;

/**
 * Binding for the public events list.
 */
public final class FragmentGlobalEventsBinding {
    private final RelativeLayout rootView;

    public final TextView emptyText;

    public final RecyclerView eventsList;

    public final ProgressBar progressBar;

    private FragmentGlobalEventsBinding(RelativeLayout rootView, TextView emptyText,
                                        RecyclerView eventsList, ProgressBar progressBar) {
        this.rootView = rootView;
        this.emptyText = emptyText;
        this.eventsList = eventsList;
        this.progressBar = progressBar;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Inflated unattached, then added to parent by hand when attachToParent is set, so bind
     * receives the layout root. parent must be non-null in that case.
     */
    public static FragmentGlobalEventsBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                      boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_global_events, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentGlobalEventsBinding bind(View rootView) {
        int id;
        // Each failed lookup breaks out of the block with id still holding that lookup's id. The
        // message therefore names the first missing view, checked in the order emptyText,
        // eventsList, progressBar.
        missingId: {
            id = R.id.emptyText;
            TextView emptyText = rootView.findViewById(id);
            if (emptyText == null) {
                break missingId;
            }

            id = R.id.eventsList;
            RecyclerView eventsList = rootView.findViewById(id);
            if (eventsList == null) {
                break missingId;
            }

            id = R.id.progressBar;
            ProgressBar progressBar = rootView.findViewById(id);
            if (progressBar == null) {
                break missingId;
            }

            // The root cast runs only after all three lookups succeed, so a root that is not a
            // RelativeLayout throws ClassCastException rather than the missing-view exception.
            return new FragmentGlobalEventsBinding((RelativeLayout) rootView, emptyText, eventsList,
                    progressBar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
