/*
 * Binds the checkpoint dialog's layout to a CheckpointDialog.CheckpointViewModel in both
 * directions. executeBindings reads the view model's four LiveData fields (checkpoint,
 * typeSelection, sequenceNum, radius). It registers each one in its own slot, so a later change
 * reaches onFieldChange, and it sets values and visibilities on the spinner, the two inputs and
 * the sequence-number layout. The three InverseBindingListeners carry user edits back by calling
 * setValue on those same LiveData. mDirtyFlags is shared by these paths: change handlers and
 * setViewModel OR bits into it under the lock, and executeBindings takes and clears the bits, then
 * updates only the views whose masks match.
 */
package app.timeslot;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.racetime.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.quavedex.touch2race.dialog.CheckpointDialog;
import org.quavedex.touch2race.model.RaceEvent;

/**
 * Bits of mDirtyFlags: 0x1 checkpoint, 0x2 typeSelection, 0x4 sequenceNum and 0x8 radius (LiveData
 * slots 0 to 3), 0x10 viewModel, and 0x20 everything. Each group of view updates is guarded by a
 * mask that combines its source bit with 0x10 and 0x20, for example 0x38 for radius.
 */
public class DialogCheckpointBindingImpl extends DialogCheckpointBinding {
  /**
   * No included data-bound layouts, so mapBindings gets null for them.
   */
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Views that mapBindings finds by id rather than by tag: radiusLayout's id goes to index 5 of
   * the six-entry bindings array.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.radiusLayout, 5);
  }

  /**
   * Pushes the spinner's selected position into viewModel.typeSelection. With nothing selected the
   * position is -1, which executeBindings treats as a non-zero type, so it hides the
   * sequence-number layout.
   */
  @NonNull
  private androidx.databinding.InverseBindingListener typeSelectionListener = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of: viewModel.typeSelection
            int viewModelTypeSelectionGet = typeSpinner.getSelectedItemPosition();
            // Reads the view model at the moment of the change, so an edit goes to whichever model
            // setViewModel set last. With no view model, or with a null field, the edit is
            // dropped.
            CheckpointDialog.CheckpointViewModel viewModel = DialogCheckpointBindingImpl.this.viewModel;
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.typeSelection
            androidx.lifecycle.MutableLiveData<Integer> viewModelTypeSelection = null;
            // viewModel != null
            viewModelJavaLangObjectNull = (viewModel) != (null);

            if (viewModelJavaLangObjectNull) {
                viewModelTypeSelection = viewModel.typeSelection;
                // viewModel.typeSelection != null
                viewModelJavaLangObjectNull
                        = (viewModelTypeSelection) != (null);


                if (viewModelJavaLangObjectNull) {

                    // setValue reaches the registered observer, which sets bit 0x2 and asks for a
                    // rebind. The adapter then finds the spinner already at that position.
                    viewModelTypeSelection.setValue(viewModelTypeSelectionGet);
                }
            }
        }
    };
  /**
   * Pushes radiusInput's text into viewModel.radius, the same field executeBindings reads to fill
   * radiusInput.
   */
  @NonNull
  private androidx.databinding.InverseBindingListener radiusListener = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of: viewModel.radius
            String viewModelRadiusGet = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(radiusInput);
            CheckpointDialog.CheckpointViewModel viewModel = DialogCheckpointBindingImpl.this.viewModel;
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.radius
            androidx.lifecycle.MutableLiveData<String> viewModelRadius = null;
            // viewModel != null
            viewModelJavaLangObjectNull = (viewModel) != (null);

            if (viewModelJavaLangObjectNull) {
                viewModelRadius = viewModel.radius;
                // viewModel.radius != null
                viewModelJavaLangObjectNull
                        = (viewModelRadius) != (null);


                if (viewModelJavaLangObjectNull) {

                    // The write comes back as bit 0x8 and a rebind. The library's setText skips
                    // text that has not changed, so the round trip stops there instead of looping.
                    viewModelRadius.setValue(viewModelRadiusGet);
                }
            }
        }
    };
  /**
   * Pushes sequenceNumInput's text into viewModel.sequenceNum, the same field executeBindings
   * reads to fill sequenceNumInput.
   */
  @NonNull
  private androidx.databinding.InverseBindingListener sequenceNumListener = new androidx.databinding.InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of: viewModel.sequenceNum
            String viewModelSequenceNumGet = androidx.databinding.adapters.TextViewBindingAdapter.getTextString(sequenceNumInput);
            CheckpointDialog.CheckpointViewModel viewModel = DialogCheckpointBindingImpl.this.viewModel;
            boolean viewModelJavaLangObjectNull = false;
            // viewModel.sequenceNum
            androidx.lifecycle.MutableLiveData<String> viewModelSequenceNum = null;
            // viewModel != null
            viewModelJavaLangObjectNull = (viewModel) != (null);

            if (viewModelJavaLangObjectNull) {
                viewModelSequenceNum = viewModel.sequenceNum;
                // viewModel.sequenceNum != null
                viewModelJavaLangObjectNull
                        = (viewModelSequenceNum) != (null);


                if (viewModelJavaLangObjectNull) {

                    // Same round trip as radius, through bit 0x4.
                    viewModelSequenceNum.setValue(viewModelSequenceNumGet);
                }
            }
        }
    };
  /**
   * Overwritten by invalidateAll in the constructor before any binding runs.
   */
  private long mDirtyFlags = -1;

  /**
   * Collects the six bound views (indices 0 to 5) from the inflated root and hands them to the
   * private constructor.
   */
  public DialogCheckpointBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  /**
   * Each onChange handler maps one LiveData slot to one dirty bit. A LiveData change arrives with
   * field id 0; any other id returns false, so no rebind is requested.
   */
  private boolean onChangeCheckpoint(androidx.lifecycle.MutableLiveData<RaceEvent> liveData, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeRadius(androidx.lifecycle.MutableLiveData<String> liveData, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x8L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeTypeSelection(androidx.lifecycle.MutableLiveData<Integer> liveData, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x2L;
      }
      return true;
    }
    return false;
  }
  private boolean onChangeSequenceNum(androidx.lifecycle.MutableLiveData<String> liveData, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x4L;
      }
      return true;
    }
    return false;
  }

  /**
   * Slot numbers here must match the first argument of each updateLiveDataRegistration call in
   * executeBindings: 0 checkpoint, 1 typeSelection, 2 sequenceNum, 3 radius. An unknown slot
   * returns false.
   */
  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeCheckpoint((androidx.lifecycle.MutableLiveData<RaceEvent>) object, fieldId);
      case 1 :
        return onChangeTypeSelection((androidx.lifecycle.MutableLiveData<Integer>) object, fieldId);
      case 2 :
        return onChangeSequenceNum((androidx.lifecycle.MutableLiveData<String>) object, fieldId);
      case 3 :
        return onChangeRadius((androidx.lifecycle.MutableLiveData<String>) object, fieldId);
    }
    return false;
  }

  /**
   * Bit 0x10 is in all four view masks (0x31, 0x32, 0x34, 0x38), so the next pass re-reads and
   * re-registers every LiveData of the new model. A null model registers null in each slot, which
   * drops the old observers and resets the views to their defaults. The listeners are not
   * reattached, since 0x20 stays clear.
   */
  @Override
  public void setViewModel(@Nullable CheckpointDialog.CheckpointViewModel viewModel) {
    this.viewModel = viewModel;
    synchronized(this) {
      mDirtyFlags |= 0x10L;
    }
    notifyPropertyChanged(2);
    super.requestRebind();
  }

  /**
   * Assigns rather than ORs. 0x20 alone is enough, because every mask tested in executeBindings
   * includes it, and it is the only bit that attaches the spinner and text listeners.
   */
  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 0x20L;
    }
    requestRebind();
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // Takes and clears the flags in one locked step. A change that arrives during this pass then
    // sets fresh bits and triggers another pass instead of being lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    int typeSpinnerVisibility = 0;
    // viewModel.typeSelection
    androidx.lifecycle.MutableLiveData<Integer> viewModelTypeSelection = null;
    int viewModelTypeSelectionGet = 0;
    // viewModel.checkpoint
    androidx.lifecycle.MutableLiveData<RaceEvent> viewModelCheckpoint = null;
    java.lang.String viewModelRadiusGet = null;
    // viewModel.checkpoint.getValue() != null
    boolean viewModelCheckpointGetJavaLangObjectNull = false;
    // viewModel
    CheckpointDialog.CheckpointViewModel viewModel = this.viewModel;
    int sequenceNumLayoutVisibility = 0;
    // viewModel.radius
    androidx.lifecycle.MutableLiveData<String> viewModelRadius = null;
    // viewModel.sequenceNum.getValue()
    java.lang.String viewModelSequenceNumGet = null;
    // viewModel.sequenceNum
    androidx.lifecycle.MutableLiveData<String> viewModelSequenceNum = null;
    // viewModel.checkpoint.getValue()
    RaceEvent viewModelCheckpointGet = null;

    // 0x3f covers bits 0x1 through 0x20, the only ones mDirtyFlags holds once the constructor has
    // run. The bits 0x40 to 0x200 below are set only on the local copy.
    if ((dirtyFlags & 0x3fL) != 0) {


      // Example: a new checkpoint value sets 0x1. Since 0x1 & 0x31 is non-zero, this block runs,
      // while 0x1 & 0x32, 0x1 & 0x34 and 0x1 & 0x38 are all zero, so the other views are left
      // untouched.
      if ((dirtyFlags & 0x31L) != 0) {

        if (viewModel != null) {
          viewModelCheckpoint = viewModel.checkpoint;
        }
        // Registering on every pass keeps slot 0 pointed at the current view model's LiveData;
        // passing null unregisters the previous one.
        updateLiveDataRegistration(0, viewModelCheckpoint);


        if (viewModelCheckpoint != null) {
          viewModelCheckpointGet = viewModelCheckpoint.getValue();
        }


        // viewModel.checkpoint.getValue() != null
        viewModelCheckpointGetJavaLangObjectNull = (viewModelCheckpointGet) != (null);
        if((dirtyFlags & 0x31L) != 0) {
          if(viewModelCheckpointGetJavaLangObjectNull) {
              dirtyFlags |= 0x200L;
          }
          else {
              dirtyFlags |= 0x100L;
          }
        }
        // The type spinner is hidden once a checkpoint value exists, and shown while it is null.
        if (viewModelCheckpointGetJavaLangObjectNull) {
          typeSpinnerVisibility = View.GONE;
        }
        else {
          typeSpinnerVisibility = View.VISIBLE;
        }
      }
      if ((dirtyFlags & 0x32L) != 0) {

        if (viewModel != null) {
          viewModelTypeSelection = viewModel.typeSelection;
        }
        updateLiveDataRegistration(1, viewModelTypeSelection);


        if (viewModelTypeSelection != null) {
          // safeUnbox turns a null value into 0, so an unset typeSelection selects position 0 and
          // shows the sequence-number layout.
          viewModelTypeSelectionGet = ViewDataBinding.safeUnbox(viewModelTypeSelection.getValue());
        }


        // viewModel.typeSelection.getValue() == 0
        boolean viewModelTypeSelectionGetValue0 = (viewModelTypeSelectionGet) == (0);
        if((dirtyFlags & 0x32L) != 0) {
          if(viewModelTypeSelectionGetValue0) {
            dirtyFlags |= 0x80L;
          }
          else {
            dirtyFlags |= 0x40L;
          }
        }
        // The sequence number layout is visible only for type 0; any other position hides it.
        if (viewModelTypeSelectionGetValue0) {
          sequenceNumLayoutVisibility = View.VISIBLE;
        }
        else {
          sequenceNumLayoutVisibility = View.GONE;
        }
      }
      if ((dirtyFlags & 0x34L) != 0) {

        if (viewModel != null) {
          viewModelSequenceNum = viewModel.sequenceNum;
        }
        updateLiveDataRegistration(2, viewModelSequenceNum);


        if (viewModelSequenceNum != null) {
          viewModelSequenceNumGet = viewModelSequenceNum.getValue();
        }
      }
      if ((dirtyFlags & 0x38L) != 0) {

        if (viewModel != null) {
          viewModelRadius = viewModel.radius;
        }
        updateLiveDataRegistration(3, viewModelRadius);


        if (viewModelRadius != null) {
          viewModelRadiusGet = viewModelRadius.getValue();
        }
      }
    }

    if ((dirtyFlags & 0x32L) != 0) {

      // Spinner position and layout visibility both come from typeSelection, so they share its
      // mask.
      androidx.databinding.adapters.AdapterViewBindingAdapter.setSelectedItemPosition(this.typeSpinner, viewModelTypeSelectionGet);
      this.sequenceNumLayout.setVisibility(sequenceNumLayoutVisibility);
    }
    if ((dirtyFlags & 0x31L) != 0) {

      this.typeSpinner.setVisibility(typeSpinnerVisibility);
    }
    // Runs only after invalidateAll, which the constructor calls. It attaches the inverse
    // listeners: typeSelectionListener becomes the spinner's change callback with no item-selected
    // or nothing-selected handlers, and each text watcher gets only its change listener, with the
    // other callbacks null.
    if ((dirtyFlags & 0x20L) != 0) {

      androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.typeSpinner, (null), (null), typeSelectionListener);
      androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.radiusInput, (null), (null), (null), radiusListener);
      androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.sequenceNumInput, (null), (null), (null), sequenceNumListener);
    }
    if ((dirtyFlags & 0x38L) != 0) {

      // On the first pass the watchers are already attached at this point. Setting stored text
      // therefore fires radiusListener, which writes the same string back and causes one more
      // pass, where setText finds nothing changed.
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.radiusInput, viewModelRadiusGet);
    }
    if ((dirtyFlags & 0x34L) != 0) {

      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.sequenceNumInput, viewModelSequenceNumGet);
    }
  }
  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // True while any flag bit is set, including the all-ones start value; executeBindings clears
      // them.
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  private DialogCheckpointBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root,
      @NonNull Object[] bindings) {
    // Each bindings index must agree with the layout's tags and sViewsWithIds: index 0 is the
    // root, and bindings[5], placed by its id, is passed as a TextInputLayout. The 4 is the number
    // of LiveData slots used by onFieldChange.
    super(bindingComponent, root, 4
        , (Spinner) bindings[1]
        , (ConstraintLayout) bindings[0]
        , (TextInputEditText) bindings[2]
        , (TextInputLayout) bindings[5]
        , (TextInputEditText) bindings[4]
        , (TextInputLayout) bindings[3]
        );
    // Clears the binding tags that mapBindings used to find these views, leaving the tags free.
    this.typeSpinner.setTag(null);
    this.rootLayout.setTag(null);
    this.radiusInput.setTag(null);
    this.sequenceNumInput.setTag(null);
    this.radiusLayout.setTag(null);
    this.sequenceNumLayout.setTag(null);
    setRootTag(root);
    // invalidate flag to let binding know that it has to update the UI bindings.
    invalidateAll();
  }
}
