/*
 * Sets the visibility of two warning views from a ProgressViewModel's showLoading and showEmpty
 * flags. Each flag is registered as an observable in its own slot, and a change marks a dirty bit.
 * executeBindings re-reads only the flags whose masks are hit. It then sets serviceFeeWarning from
 * showLoading and pastDateWarning from showEmpty. setState marks both flags, and the constructor's
 * invalidateAll forces the first full pass.
 */
package app.timeslot;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;

import org.quavedex.touch2race.event.progress.results.ProgressViewModel;

/**
 * Shows the service-fee and past-date warnings from state. Dirty bits: 0x1 showLoading, 0x2
 * showEmpty, 0x4 state, 0x8 full rebind.
 */
public class FragmentResultsBinding extends ProgressBindingBase  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Views without binding tags, with their indices in the nine-slot bindings array.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.result_list, 3);
        sViewsWithIds.put(R.id.empty, 4);
        sViewsWithIds.put(R.id.progressBar, 5);
        sViewsWithIds.put(R.id.service_fee_warning_text_owner, 6);
        sViewsWithIds.put(R.id.service_fee_pay, 7);
        sViewsWithIds.put(R.id.past_date_warning_text_owner, 8);
    }

    /**
     * Starts with every bit set until the constructor's invalidateAll narrows it to 0x8.
     */
    private long dirtyFlags = -1L;

    public FragmentResultsBinding(DataBindingComponent bindingComponent, View root) {
        // 9 is the size of the bindings array: indices 0 to 2 come from tagged views and 3 to 8
        // from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is showLoading and slot 1 is showEmpty, as registered in executeBindings.
        switch (localFieldId) {
            case 0:
                return onShowLoadingChanged((ObservableBoolean) object, fieldId);
            case 1:
                return onShowEmptyChanged((ObservableBoolean) object, fieldId);
        }
        return false;
    }

    /**
     * fieldId 0 means the flag's value changed. Bit 0x2 falls only in mask 0xe, so only
     * pastDateWarning is updated.
     */
    private boolean onShowEmptyChanged(ObservableBoolean showEmpty, int fieldId) {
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
     * Bit 0x1 falls only in mask 0xd, so only serviceFeeWarning is updated.
     */
    private boolean onShowLoadingChanged(ObservableBoolean showLoading, int fieldId) {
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
    public void setState(ProgressViewModel state) {
        this.state = state;
        synchronized(this) {
            // 0x4 is in both 0xd and 0xe, so a new state re-registers both flags and refreshes
            // both warnings.
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    public void invalidateAll() {
        synchronized(this) {
            // 0x8 is in both masks, so a full pass runs every step.
            dirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // The bits are taken and cleared under the lock, so a flag change during this pass
            // sets bits for the next one.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        final ProgressViewModel state = this.state;
        // Only a false showEmpty hides the layout.
        int stateEmptyVisibility = View.VISIBLE;
        int stateLoadingVisibility;

        if ((dirtyFlags & 0xfL) != 0) {
            // 0xd means showLoading, state or full rebind changed; 0xe below swaps in
            // showEmpty.
            long loadingDirty = dirtyFlags & 0xdL;
            ObservableBoolean stateShowEmpty = null;
            if (loadingDirty != 0) {
                // read state.showLoading
                ObservableBoolean stateShowLoading;
                if (state != null) {
                    stateShowLoading = state.showLoading;
                } else {
                    stateShowLoading = null;
                }
                // Moves the slot-0 listener to the current state's showLoading. Passing null drops
                // the old registration, so a replaced or cleared state no longer triggers rebinds.
                updateRegistration(0, stateShowLoading);

                // read state.showLoading.get()
                boolean stateShowLoadingGet;
                if (stateShowLoading != null) {
                    stateShowLoadingGet = stateShowLoading.get();
                } else {
                    // A null state or flag counts as false, which hides serviceFeeWarning.
                    stateShowLoadingGet = false;
                }
                if (loadingDirty != 0) {
                    dirtyFlags |= stateShowLoadingGet ? 0x80L : 0x40L;
                }

                // read state.showLoading.get() ? View.VISIBLE : View.GONE
                if (!stateShowLoadingGet) {
                    // Example: after setState with showLoading true, dirtyFlags is 0x4, 0x4 & 0xd
                    // is nonzero, the flag reads true, and serviceFeeWarning ends up VISIBLE.
                    stateLoadingVisibility = View.GONE;
                } else {
                    stateLoadingVisibility = View.VISIBLE;
                }
            } else {
                // This value is never applied: with no bit under 0xd, the setVisibility call below
                // is skipped as well.
                stateLoadingVisibility = 0;
            }
            long emptyDirty = dirtyFlags & 0xeL;
            if (emptyDirty != 0) {
                // read state.showEmpty
                if (state != null) {
                    stateShowEmpty = state.showEmpty;
                }
                // Slot 1 tracks showEmpty, matching the case 1 branch of onFieldChange.
                updateRegistration(1, stateShowEmpty);

                // read state.showEmpty.get()
                boolean stateShowEmptyGet;
                if (stateShowEmpty != null) {
                    stateShowEmptyGet = stateShowEmpty.get();
                } else {
                    stateShowEmptyGet = false;
                }
                if (emptyDirty != 0) {
                    dirtyFlags |= stateShowEmptyGet ? 0x20L : 0x10L;
                }

                // read state.showEmpty.get() ? View.VISIBLE : View.GONE
                if (!stateShowEmptyGet) {
                    stateEmptyVisibility = View.GONE;
                }
            }
        } else {
            stateLoadingVisibility = 0;
        }
        // Example: a showLoading change alone gives dirtyFlags 0x1, and 0x1 & 0xe is 0, so
        // pastDateWarning keeps its current visibility.
        if ((dirtyFlags & 0xeL) != 0) {
            this.pastDateWarning.setVisibility(stateEmptyVisibility);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            this.serviceFeeWarning.setVisibility(stateLoadingVisibility);
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return dirtyFlags != 0;
        }
    }

    private FragmentResultsBinding(DataBindingComponent bindingComponent, View root,
                        Object[] bindings) {
        // The argument 2 is the number of observable slots. Each cast takes a view from its slot
        // in the bindings array.
        super(bindingComponent, root, 2
                , (CoordinatorLayout) bindings[0]
                , (TextView) bindings[4]
                , (RelativeLayout) bindings[2]
                , (TextView) bindings[8]
                , (ProgressBar) bindings[5]
                , (RecyclerView) bindings[3]
                , (Button) bindings[7]
                , (RelativeLayout) bindings[1]
                , (TextView) bindings[6]
                );
        // Clears the tags that mapBindings used to locate these views.
        this.resultsList.setTag(null);
        this.pastDateWarning.setTag(null);
        this.serviceFeeWarning.setTag(null);
        setRootTag(root);
        // Sets 0x8 so the first pass registers both flags and sets both visibilities.
        invalidateAll();
    }

}
