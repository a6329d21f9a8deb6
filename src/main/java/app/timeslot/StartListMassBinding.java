/*
 * Abstract base for the fragment_start_list_mass layout. It holds the layout's empty text, list,
 * progress bar and CategoryViewModel. The static inflate methods build the layout through the data
 * binding runtime, which returns the binding for it. Subclasses supply setViewModel and the
 * binding logic.
 */
package app.timeslot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;

import org.quavedex.touch2race.event.progress.category.CategoryViewModel;

public abstract class StartListMassBinding extends ViewDataBinding {
    public final TextView emptyText;

    public final RecyclerView list;

    public final ProgressBar progressBar;

    protected CategoryViewModel viewModel;

    protected StartListMassBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView emptyText, RecyclerView list, ProgressBar progressBar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.emptyText = emptyText;
        this.list = list;
        this.progressBar = progressBar;
    }

    public static StartListMassBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Passes the app-wide default DataBindingComponent to the four-argument overload.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static StartListMassBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object component) {
        // Inflates the layout and returns its binding. When attachToRoot is true, the inflated
        // view is added to root.
        return ViewDataBinding.inflateInternal(inflater, R.layout.fragment_start_list_mass, root, attachToRoot, component);
    }

    public abstract void setViewModel(CategoryViewModel viewModel);
}
