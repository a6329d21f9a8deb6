/*
 * Binds a ParticipantCategory's name into nameInput and writes user edits back through setName.
 * The category is read as a plain object with no observable slot. The text is therefore refreshed
 * only when setViewModel sets bit 0x1 or invalidateAll sets 0x2, after which executeBindings reads
 * getName() once.
 */
package app.timeslot;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.racetime.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;

import org.quavedex.touch2race.model.ParticipantCategory;

public class ActivityCategoryFormBinding extends NameEditBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * progressBar, appbar and toolbar carry no binding tag and take slots 2 to 4.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.progressBar, 2);
        sViewsWithIds.put(R.id.appbar, 3);
        sViewsWithIds.put(R.id.toolbar, 4);
    }

    // views
    private final ScrollView rootScrollView;

    public ActivityCategoryFormBinding(DataBindingComponent bindingComponent, View root) {
        // Five slots: the scroll view root at 0, nameInput at 1, and the three untagged views at 2
        // to 4.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable is ever registered here, so there is no field change to react to.
        return false;
    }

    @Override
    public void setViewModel(ParticipantCategory viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            // Bit 0x1 falls inside mask 0x3, so the next pass re-reads the name from the new
            // category.
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        final ParticipantCategory viewModel = this.viewModel;
        java.lang.String viewModelGetName = null;

        // Mask 0x3 covers both a new view model and a full rebind. A null view model leaves the
        // name null, which clears the field.
        if ((dirtyFlags & 0x3L) != 0) {
                if (viewModel != null) {
                    // read viewModel.getName()
                    viewModelGetName = viewModel.getName();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            TextViewBindingAdapter.setText(this.nameInput, viewModelGetName);
        }
        if ((dirtyFlags & 0x2L) != 0) {
            // The watcher is attached only on a full rebind (0x2), so it is attached once after
            // construction.
            TextViewBindingAdapter.setTextWatcher(this.nameInput, null, null, null, nameListener);
        }
    }
    /**
     * Typing calls setName on the current category. With no category set, the text stays only in
     * the view.
     */
    private InverseBindingListener nameListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.name
            //         is viewModel.setName((java.lang.String) callbackArg_0)
            String callbackArg0 = TextViewBindingAdapter.getTextString(nameInput);
            // viewModel
            ParticipantCategory viewModel = ActivityCategoryFormBinding.this.viewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                viewModel.setName(callbackArg0);
            }
        }
    };
    // dirty flag
    private  long dirtyFlags = -1L;

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return dirtyFlags != 0;
        }
    }

    private ActivityCategoryFormBinding(DataBindingComponent bindingComponent, View root,
                        Object[] bindings) {
        // 0 observable slots, matching an onFieldChange that never reports a change.
        super(bindingComponent, root, 0
                , (AppBarLayout) bindings[3]
                , (ProgressBar) bindings[2]
                , (TextInputEditText) bindings[1]
                , (MaterialToolbar) bindings[4]
                );
        this.rootScrollView = (ScrollView) bindings[0];
        this.rootScrollView.setTag(null);
        this.nameInput.setTag(null);
        setRootTag(root);
        // Forces the first pass to fill nameInput and attach its watcher.
        invalidateAll();
    }

}
