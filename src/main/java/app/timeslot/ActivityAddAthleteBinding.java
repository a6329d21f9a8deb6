/*
 * Keeps the title and subtitle text fields in two-way sync with an EventViewModel's title and
 * subtitle LiveData. Setters and LiveData change callbacks only set bits in dirtyFlags and request
 * a rebind. executeBindings later takes and clears those bits and rewrites only the views whose
 * bits are set. Bit 0x1 is subtitle, 0x2 is title, 0x4 is a new view model and 0x8 is a full
 * rebind. Text the user types flows back through the two InverseBindingListeners into the same
 * LiveData, which then marks its own field dirty again.
 */
package app.timeslot;

import android.util.SparseIntArray;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.racetime.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;

import org.quavedex.touch2race.EventViewModel;

public class ActivityAddAthleteBinding extends EditToolbarBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Maps view ids that carry no binding tag to their index in the bindings array that
     * mapBindings fills.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.appbar, 3);
        sViewsWithIds.put(R.id.toolbar, 4);
    }

    public ActivityAddAthleteBinding(DataBindingComponent bindingComponent, View root) {
        // mapBindings fills a five-slot array: tagged views take slots 0 to 2, and appbar and
        // toolbar take slots 3 and 4 from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot passed to updateLiveDataRegistration in executeBindings: 0 for
        // subtitle and 1 for title. Any other slot reports no change.
        switch (localFieldId) {
            case 0:
                return onSubtitleChanged((MutableLiveData<String>) object, fieldId);
            case 1:
                return onTitleChanged((MutableLiveData<String>) object, fieldId);
        }
        return false;
    }

    /**
     * Only fieldId 0, a change of the whole value, counts. Returning true tells the base class a
     * rebind is needed, and bit 0x2 then limits that rebind to the title steps under mask 0xe.
     */
    private boolean onTitleChanged(MutableLiveData<String> title, int fieldId) {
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
     * Bit 0x1 falls only inside mask 0xd, so a subtitle change rewrites only subtitleInput.
     */
    private boolean onSubtitleChanged(MutableLiveData<String> subtitle, int fieldId) {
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
    public void setViewModel(EventViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized(this) {
            // Bit 0x4 lies in both 0xd and 0xe, so a new view model re-reads and re-registers both
            // LiveData fields.
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    public void invalidateAll() {
        synchronized(this) {
            // Assigning instead of OR-ing is enough because 0x8 lies inside every mask
            // executeBindings tests, so every binding step runs.
            dirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized(this) {
            // The bits are taken and cleared under the lock, so a change callback that arrives
            // mid-binding sets fresh bits for the next pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        final EventViewModel viewModel = this.viewModel;
        String viewModelSubtitleValue;
        String viewModelTitleValue;

        if ((dirtyFlags & 0xfL) != 0) {
            // 0xd is 0x1 | 0x4 | 0x8. Example: a title-only change leaves dirtyFlags at 0x2, and
            // 0x2 & 0xd is 0, so the subtitle is neither re-read nor rewritten.
            if ((dirtyFlags & 0xdL) != 0) {
                // read viewModel.subtitle
                LiveData<String> viewModelSubtitle;
                if (viewModel != null) {
                    viewModelSubtitle = viewModel.subtitle;
                } else {
                    viewModelSubtitle = null;
                }
                // Moves the slot-0 observer to the current subtitle LiveData. A null view model
                // passes null, which leaves nothing observed and sets the text to null.
                updateLiveDataRegistration(0, viewModelSubtitle);

                // read viewModel.subtitle.getValue()
                if (viewModelSubtitle != null) {
                    viewModelSubtitleValue = viewModelSubtitle.getValue();
                } else {
                    viewModelSubtitleValue = null;
                }
            } else {
                viewModelSubtitleValue = null;
            }
            if ((dirtyFlags & 0xeL) != 0) {
                // read viewModel.title
                LiveData<String> viewModelTitle;
                if (viewModel != null) {
                    viewModelTitle = viewModel.title;
                } else {
                    viewModelTitle = null;
                }
                // Slot 1 observes title, matching the case 1 branch of onFieldChange.
                updateLiveDataRegistration(1, viewModelTitle);

                // read viewModel.title.getValue()
                if (viewModelTitle != null) {
                    viewModelTitleValue = viewModelTitle.getValue();
                } else {
                    viewModelTitleValue = null;
                }
            } else {
                viewModelTitleValue = null;
            }
        } else {
            viewModelTitleValue = null;
            viewModelSubtitleValue = null;
        }
        if ((dirtyFlags & 0xeL) != 0) {
            TextViewBindingAdapter.setText(this.titleInput, viewModelTitleValue);
        }
        // Text watchers are attached only on a full rebind, which the constructor's invalidateAll
        // triggers, so each input gets its listener once.
        if ((dirtyFlags & 0x8L) != 0) {
            TextViewBindingAdapter.setTextWatcher(this.titleInput, null, null, null, titleListener);
            TextViewBindingAdapter.setTextWatcher(this.subtitleInput, null, null, null, subtitleListener);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            TextViewBindingAdapter.setText(this.subtitleInput, viewModelSubtitleValue);
        }
    }
    /**
     * Copies titleInput's text into viewModel.title when the user edits it. With no view model or
     * a null title LiveData the edit stays only in the view.
     */
    private InverseBindingListener titleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.title
            //         is viewModel.title.setValue((java.lang.String) callbackArg_0)
            String callbackArg0 = TextViewBindingAdapter.getTextString(titleInput);
            // viewModel
            EventViewModel viewModel = ActivityAddAthleteBinding.this.viewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                // viewModel.title
                MutableLiveData<String> viewModelTitle = viewModel.title;
                if (viewModelTitle != null) {
                    viewModelTitle.setValue(callbackArg0);
                }
            }
        }
    };
    /**
     * Same write-back for subtitleInput into viewModel.subtitle, with the same null handling.
     */
    private InverseBindingListener subtitleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewModel.subtitle
            //         is viewModel.subtitle.setValue((java.lang.String) callbackArg_0)
            String callbackArg0 = TextViewBindingAdapter.getTextString(subtitleInput);
            // viewModel
            EventViewModel viewModel = ActivityAddAthleteBinding.this.viewModel;
            // viewModel != null
            boolean viewModelJavaLangObjectNull = (viewModel) != (null);
            if (viewModelJavaLangObjectNull) {
                // viewModel.subtitle
                MutableLiveData<String> viewModelSubtitle = viewModel.subtitle;
                if (viewModelSubtitle != null) {
                    viewModelSubtitle.setValue(callbackArg0);
                }
            }
        }
    };
    // dirty flag
    private  long dirtyFlags = -1L;

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit is set, for example right after setViewModel and before the
            // requested rebind has run.
            return dirtyFlags != 0;
        }
    }

    private ActivityAddAthleteBinding(DataBindingComponent bindingComponent, View root,
                        Object[] bindings) {
        // The argument 2 is the number of observable slots used by the registrations and
        // onFieldChange. Each cast takes a view from its slot in the mapBindings array.
        super(bindingComponent, root, 2
                , (AppBarLayout) bindings[3]
                , (TextInputEditText) bindings[2]
                , (CoordinatorLayout) bindings[0]
                , (TextInputEditText) bindings[1]
                , (MaterialToolbar) bindings[4]
                );
        // Clears the tags that mapBindings used to locate these views.
        this.titleInput.setTag(null);
        this.coordinator.setTag(null);
        this.subtitleInput.setTag(null);
        setRootTag(root);
        // Sets 0x8 so the first executeBindings writes both texts and attaches both watchers.
        invalidateAll();
    }

}
