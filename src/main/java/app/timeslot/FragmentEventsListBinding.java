/*
 * Data-binding class for an events list layout that exposes a RecyclerView and a ProgressBar and
 * observes no fields. The constructor maps the views, clears the root's tag and marks itself
 * dirty. The framework's rebind then calls executeBindings, which only resets the flag, so
 * hasPendingBindings reports true just until that first pass.
 */
package app.timeslot;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;

/**
 * Binding for fragment_events_list. The layout has no expressions; it only exposes its views.
 */
public class FragmentEventsListBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Maps view ids to slots in the array filled by mapBindings. Slot 0 is the root, which is why
     * three slots are requested.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.recyclerView, 1);
        sViewsWithIds.put(R.id.progressBar, 2);
    }

    public final RecyclerView recyclerView;

    public final ProgressBar progressBar;

    /**
     * Overwritten by invalidateAll in the constructor, so the -1 start value is never seen by a
     * binding pass.
     */
    private long dirtyFlags = -1L;

    public FragmentEventsListBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private FragmentEventsListBinding(DataBindingComponent bindingComponent, View root,
                        Object[] bindings) {
        // A local field count of 0 means no observable is ever registered, matching onFieldChange
        // always returning false.
        super(bindingComponent, root, 0);
        this.recyclerView = (RecyclerView) bindings[1];
        this.progressBar = (ProgressBar) bindings[2];
        ((RelativeLayout) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public static FragmentEventsListBinding inflate(LayoutInflater inflater, ViewGroup root,
                        boolean attachToRoot) {
        // inflateInternal inflates through the data binding library with the default component and
        // returns the binding made for this layout.
        return inflateInternal(inflater, R.layout.fragment_events_list, root, attachToRoot,
                DataBindingUtil.getDefaultComponent());
    }

    public void invalidateAll() {
        synchronized(this) {
            // Any nonzero value marks a pending pass; 1 is the only flag this class uses.
            dirtyFlags = 1L;
        }
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    // Nothing is bound in this layout, so only the dirty flags are cleared.
    @Override
    protected void executeBindings() {
        synchronized(this) {
            dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return dirtyFlags != 0;
        }
    }
}
