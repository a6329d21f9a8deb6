/*
 * Binds a CategoryViewModel to a start list. Its participants LiveData is handed to
 * MassStartFragment.syncAdapter together with the RecyclerView, and its emptyVisible flag sets the
 * empty text's visibility. The two values are observed in slots 0 and 1, and their changes set
 * bits 0x1 and 0x2. setViewModel sets 0x4 and invalidateAll sets 0x8. executeBindings handles the
 * list under mask 0xd and the empty text under 0xe, so each change touches only its own view.
 */
package app.timeslot;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;

import org.quavedex.touch2race.event.progress.MassStartFragment;
import org.quavedex.touch2race.event.progress.category.CategoryViewModel;
import org.quavedex.touch2race.event.progress.category.ParticipantsLiveData;

public class FragmentStartListMassBinding extends StartListMassBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * progressBar is the only untagged view and takes slot 3.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.progressBar, 3);
    }

    /**
     * Starts with every bit set until the constructor's invalidateAll narrows it to 0x8.
     */
    private long dirtyFlags = -1L;

    // views
    private final RelativeLayout rootLayout;

    public FragmentStartListMassBinding(DataBindingComponent bindingComponent, View root) {
        // Four slots: root at 0, list at 1, emptyText at 2 and progressBar at 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is participants and slot 1 is emptyVisible, as registered in executeBindings.
        switch (localFieldId) {
            case 0:
                return onParticipantsChanged((ParticipantsLiveData) object, fieldId);
            case 1:
                return onEmptyVisibleChanged((ObservableBoolean) object, fieldId);
        }
        return false;
    }

    private boolean onEmptyVisibleChanged(ObservableBoolean emptyVisible, int fieldId) {
        switch (fieldId) {
            case 0:
                synchronized(this) {
                    dirtyFlags |= 0x2L;
                }
                return true;
        }
        return false;
    }

    /**
     * A participants update sets 0x1, which makes executeBindings pass the same LiveData to
     * syncAdapter again.
     */
    private boolean onParticipantsChanged(ParticipantsLiveData participants, int fieldId) {
        switch (fieldId) {
            case 0:
                synchronized(this) {
                    dirtyFlags |= 0x1L;
                }
                return true;
        }
        return false;
    }

    @Override
    public void setViewModel(CategoryViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            // 0x4 lies in both 0xd and 0xe, so a new view model refreshes both the list and the
            // empty text.
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            // The bits are taken and cleared under the lock, so a change arriving during this pass
            // is kept for the next one.
            this.dirtyFlags = 0;
        }
        final CategoryViewModel viewModel = this.viewModel;
        ObservableBoolean viewModelEmptyVisible = null;
        ParticipantsLiveData viewModelParticipants = null;
        // emptyText is hidden only when emptyVisible reads false, including
        // when it or viewModel is null.
        int viewModelEmptyVisibleVisibility = View.VISIBLE;

        if ((dirtyFlags & 0xfL) != 0) {
            if ((dirtyFlags & 0xdL) != 0) {
                // read viewModel.participants
                if (viewModel != null) {
                    viewModelParticipants = viewModel.participants;
                } else {
                    viewModelParticipants = null;
                }
                // Observes participants in slot 0 so that its updates reach onParticipantsChanged.
                // A null view model passes null and drops the earlier observer.
                updateLiveDataRegistration(0, viewModelParticipants);
            } else {
                viewModelParticipants = null;
            }
            long emptyDirty = dirtyFlags & 0xeL;
            if (emptyDirty != 0) {
                // read viewModel.emptyVisible
                if (viewModel != null) {
                    viewModelEmptyVisible = viewModel.emptyVisible;
                }
                // Slot 1 tracks emptyVisible, so its changes reach onEmptyVisibleChanged.
                updateRegistration(1, viewModelEmptyVisible);

                // read viewModel.emptyVisible.get()
                boolean viewModelEmptyVisibleGet;
                if (viewModelEmptyVisible != null) {
                    viewModelEmptyVisibleGet = viewModelEmptyVisible.get();
                } else {
                    viewModelEmptyVisibleGet = false;
                }
                if (emptyDirty != 0) {
                    dirtyFlags |= viewModelEmptyVisibleGet ? 0x20L : 0x10L;
                }

                // read viewModel.emptyVisible.get() ? View.VISIBLE : View.GONE
                if (!viewModelEmptyVisibleGet) {
                    viewModelEmptyVisibleVisibility = View.GONE;
                }
            }
        }
        // Example: a participants-only change gives dirtyFlags 0x1, and 0x1 & 0xe is 0, so
        // emptyText is left as it is.
        if ((dirtyFlags & 0xeL) != 0) {
            this.emptyText.setVisibility(viewModelEmptyVisibleVisibility);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            // Runs for participant updates, a new view model or a full rebind. With a null view
            // model, syncAdapter receives null.
            MassStartFragment.syncAdapter(this.list, viewModelParticipants);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return dirtyFlags != 0;
        }
    }

    private FragmentStartListMassBinding(DataBindingComponent bindingComponent, View root,
                        Object[] bindings) {
        // The argument 2 is the number of observable slots, matching the two branches of
        // onFieldChange.
        super(bindingComponent, root, 2
                , (TextView) bindings[2]
                , (RecyclerView) bindings[1]
                , (ProgressBar) bindings[3]
                );
        this.emptyText.setTag(null);
        this.list.setTag(null);
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Forces the first pass to register both values and fill both views.
        invalidateAll();
    }

}
