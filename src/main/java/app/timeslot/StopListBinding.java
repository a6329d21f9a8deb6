/*
 * Finds the views of the fragment_stop_list layout and keeps the ones callers use: empty text,
 * dismiss button, help-finish layout, progress bar and save-timestamp button. bind looks up eight
 * children in a fixed order and throws on the first missing one, naming its resource. inflate
 * builds the layout and passes it to bind.
 */
package app.timeslot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;

public final class StopListBinding {

    private final RelativeLayout rootLayout;

    public final TextView emptyText;

    public final ImageButton dismissButton;

    public final RelativeLayout helpFinishLayout;

    public final ProgressBar progressBar;

    public final Button saveTimestampButton;

    private StopListBinding(RelativeLayout rootLayout, TextView emptyText,
                            View hDivider, RecyclerView list,
                            ImageButton dismissButton, RelativeLayout helpFinishLayout,
                            TextView msgText, ProgressBar progressBar,
                            Button saveTimestampButton) {
        this.rootLayout = rootLayout;
        this.emptyText = emptyText;
        this.dismissButton = dismissButton;
        this.helpFinishLayout = helpFinishLayout;
        this.progressBar = progressBar;
        this.saveTimestampButton = saveTimestampButton;
    }

    /**
     * Example: if msg_text is absent, id was last set to R.id.msg_text, the nested checks fall
     * through, and the exception names that resource.
     */
    public static StopListBinding bind(View rootView) {
        int id;
        id = R.id.empty;
        TextView emptyText = rootView.findViewById(R.id.empty);
        if (emptyText != null) {
            id = R.id.hDivider;
            View hDivider = rootView.findViewById(id);
            if (hDivider != null) {
                id = R.id.list;
                RecyclerView list = rootView.findViewById(id);
                if (list != null) {
                    id = R.id.msg_dismiss;
                    ImageButton dismissButton = rootView.findViewById(id);
                    if (dismissButton != null) {
                        id = R.id.msg_help_finish;
                        RelativeLayout helpFinishLayout = rootView.findViewById(id);
                        if (helpFinishLayout != null) {
                            id = R.id.msg_text;
                            TextView msgText = rootView.findViewById(id);
                            if (msgText != null) {
                                id = R.id.progressBar;
                                ProgressBar progressBar = rootView.findViewById(id);
                                if (progressBar != null) {
                                    id = R.id.save_timestamp;
                                    Button saveTimestampButton = rootView.findViewById(id);
                                    if (saveTimestampButton != null) {
                                        // The root must be a RelativeLayout, otherwise this cast
                                        // throws.
                                        return new StopListBinding((RelativeLayout) rootView, emptyText,
                                                hDivider, list, dismissButton, helpFinishLayout, msgText,
                                                progressBar, saveTimestampButton);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when one of the eight lookups returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static StopListBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                          boolean attachToParent) {
        // Inflates without attaching so that bind receives the layout's own root. When
        // attachToParent is true, parent must be non-null.
        View root = inflater.inflate(R.layout.fragment_stop_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public RelativeLayout getRoot() {
        return rootLayout;
    }
}
