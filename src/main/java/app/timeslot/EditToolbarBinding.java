/*
 * Abstract base for data-bound layouts that have title and subtitle inputs, a toolbar and a
 * coordinator. Subclasses supply the EventViewModel setter and the binding logic. The constructor
 * stores the views it is handed and forwards the observable slot count to ViewDataBinding.
 */
package app.timeslot;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;

import org.quavedex.touch2race.EventViewModel;

public abstract class EditToolbarBinding extends ViewDataBinding {
    public final TextInputEditText titleInput;

    public final CoordinatorLayout coordinator;

    public final TextInputEditText subtitleInput;

    public final MaterialToolbar toolbar;

    /**
     * Read by subclass bindings and their inverse listeners, and set through setViewModel.
     */
    protected EventViewModel viewModel;

    protected EditToolbarBinding(Object _bindingComponent, View _root, int _localFieldCount, AppBarLayout appbar, TextInputEditText titleInput, CoordinatorLayout coordinator, TextInputEditText subtitleInput, MaterialToolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.titleInput = titleInput;
        this.coordinator = coordinator;
        this.subtitleInput = subtitleInput;
        this.toolbar = toolbar;
    }

    public abstract void setViewModel(EventViewModel viewModel);
}
