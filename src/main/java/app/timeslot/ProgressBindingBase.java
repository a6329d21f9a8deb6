/*
 * Abstract data-binding base for the results layout. It keeps six of the layout's views as public
 * fields and holds a ProgressViewModel in state. Its static inflate returns the binding made for
 * that layout, typed as this base, and setState is left to subclasses.
 */
package app.timeslot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;

import org.quavedex.touch2race.event.progress.results.ProgressViewModel;

/**
 * Base for the fragment_results layout; the subclass shows serviceFeeWarning and pastDateWarning
 * from state.
 */
public abstract class ProgressBindingBase extends ViewDataBinding {
    public final CoordinatorLayout snackbarAnchor;

    public final RelativeLayout pastDateWarning;

    public final ProgressBar loadingIndicator;

    public final RecyclerView resultsList;

    public final Button subscribeButton;

    public final RelativeLayout serviceFeeWarning;

    /**
     * Never assigned in this class; it stays null until a subclass sets it, and it is protected so
     * the subclass can read it when binding.
     */
    protected ProgressViewModel state;

    /**
     * Parameters arrive under layout names and are stored under other names: coordinator becomes
     * snackbarAnchor, progressBar becomes loadingIndicator, resultList becomes resultsList and
     * serviceFeePay becomes subscribeButton.
     */
    protected ProgressBindingBase(Object _bindingComponent, View _root, int _localFieldCount,
            CoordinatorLayout coordinator, TextView empty, RelativeLayout pastDateWarning,
            TextView pastDateWarningTextOwner, ProgressBar progressBar, RecyclerView resultList,
            Button serviceFeePay, RelativeLayout serviceFeeWarning,
            TextView serviceFeeWarningTextOwner) {
        super(_bindingComponent, _root, _localFieldCount);
        this.snackbarAnchor = coordinator;
        this.pastDateWarning = pastDateWarning;
        this.loadingIndicator = progressBar;
        this.resultsList = resultList;
        this.subscribeButton = serviceFeePay;
        this.serviceFeeWarning = serviceFeeWarning;
    }

    /**
     * With a null root and attachToRoot false, the view comes back unattached. The result is the
     * binding class made for fragment_results, returned as this base type.
     */
    public static ProgressBindingBase inflate(LayoutInflater inflater, ViewGroup root,
            boolean attachToRoot) {
        return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_results, root,
                attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public abstract void setState(ProgressViewModel state);
}
