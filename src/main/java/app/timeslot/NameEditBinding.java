/*
 * Abstract base for data-bound name-editing layouts that have a progress bar, a name input and a
 * toolbar. Subclasses supply the ParticipantCategory setter and the binding logic. The constructor
 * keeps the views it is handed and forwards the observable slot count.
 */
package app.timeslot;

import android.view.View;
import android.widget.ProgressBar;

import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;

import org.quavedex.touch2race.model.ParticipantCategory;

public abstract class NameEditBinding extends ViewDataBinding {
    public final ProgressBar progressBar;

    public final TextInputEditText nameInput;

    public final MaterialToolbar toolbar;

    /**
     * Read by subclass bindings and their inverse listener, and set through setViewModel.
     */
    protected ParticipantCategory viewModel;

    protected NameEditBinding(Object _bindingComponent, View _root, int _localFieldCount, AppBarLayout appbar, ProgressBar progressBar, TextInputEditText nameInput, MaterialToolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.progressBar = progressBar;
        this.nameInput = nameInput;
        this.toolbar = toolbar;
    }

    public abstract void setViewModel(ParticipantCategory viewModel);
}
