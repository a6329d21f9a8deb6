/*
 * Finds the five named child views of a participants page layout and holds them in final fields,
 * with the RelativeLayout root kept privately behind getRoot. inflate builds the view tree and
 * hands it to bind. bind either returns a complete binding or throws, so no binding is made with a
 * null view field.
 */
package app.timeslot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;

/**
 * Binding for the participants page of the event details.
 */
public final class FragmentEventParticipantsBinding {
    private final RelativeLayout rootView;

    public final LinearLayout categoryBar;

    public final Spinner categorySpinner;

    public final TextView emptyText;

    public final RecyclerView participantsList;

    public final ProgressBar progress;

    /**
     * Private, so instances come only from bind, after every lookup has returned non-null.
     */
    private FragmentEventParticipantsBinding(RelativeLayout rootView, LinearLayout categoryBar,
                                             Spinner categorySpinner, TextView emptyText,
                                             RecyclerView participantsList, ProgressBar progress) {
        this.rootView = rootView;
        this.categoryBar = categoryBar;
        this.categorySpinner = categorySpinner;
        this.emptyText = emptyText;
        this.participantsList = participantsList;
        this.progress = progress;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with attachToRoot false and adds the view by hand when attaching, so bind always
     * receives the layout's own root rather than the parent. parent must be non-null when
     * attachToParent is true.
     */
    public static FragmentEventParticipantsBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                           boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_event_participants, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups run in field order inside the labeled block. Each break leaves the block with id
     * still set to the lookup that failed, so the message names the first missing view. For
     * example, a layout lacking emptyText reports emptyText even if participantsList and progress
     * are also absent.
     */
    public static FragmentEventParticipantsBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.categoryBar;
            LinearLayout categoryBar = rootView.findViewById(id);
            if (categoryBar == null) {
                break missingId;
            }

            id = R.id.categorySpinner;
            Spinner categorySpinner = rootView.findViewById(id);
            if (categorySpinner == null) {
                break missingId;
            }

            id = R.id.emptyText;
            TextView emptyText = rootView.findViewById(id);
            if (emptyText == null) {
                break missingId;
            }

            id = R.id.participantsList;
            RecyclerView participantsList = rootView.findViewById(id);
            if (participantsList == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = rootView.findViewById(id);
            if (progress == null) {
                break missingId;
            }

            // The RelativeLayout cast comes after all five lookups, so a root of another type
            // throws ClassCastException only once every view has been found.
            return new FragmentEventParticipantsBinding((RelativeLayout) rootView, categoryBar,
                    categorySpinner, emptyText, participantsList, progress);
        }
        // getResourceName turns the numeric id into its full resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
