/*
 * Connects this settings screen's views to a Surcharge model, in both directions for the message
 * field only. The public constructor maps the inflated tree into a 22-slot array using the ID
 * table, and the private constructor casts those slots into the base fields, creates the inverse
 * listener and calls invalidateAll. setModel and invalidateAll set bits in dirtyFlags and request
 * a rebind; executeBindings later takes and clears the bits under the lock and pushes
 * model.getMessage() into editMessage. User edits to that field flow back through callback into
 * model.setMessage.
 */
package app.timeslot;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import app.racetime.R;

import org.quavedex.touch2race.model.Surcharge;

public class ActivityRegfeeSettingsBindingImpl extends ActivityRegfeeSettingsBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  private static final SparseIntArray sViewsWithIds;

  static  {
    // No included layouts, so mapBindings has none to resolve.
    sIncludes = null;
    // Maps view IDs to slot indexes 2 through 21; slots 0 and 1, the root and editMessage, are not
    // keyed by ID here.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.appbar, 2);
    sViewsWithIds.put(R.id.toolbar, 3);
    sViewsWithIds.put(R.id.radioGroup, 4);
    sViewsWithIds.put(R.id.radioDisabled, 5);
    sViewsWithIds.put(R.id.radioMandatory, 6);
    sViewsWithIds.put(R.id.radioOptional, 7);
    sViewsWithIds.put(R.id.layoutMessage, 8);
    sViewsWithIds.put(R.id.textCurrencyCode1, 9);
    sViewsWithIds.put(R.id.layoutPrice, 10);
    sViewsWithIds.put(R.id.editPrice, 11);
    sViewsWithIds.put(R.id.textOverrideCats, 12);
    sViewsWithIds.put(R.id.listCategories, 13);
    sViewsWithIds.put(R.id.layoutCategoryPrice, 14);
    sViewsWithIds.put(R.id.editCategoryPrice, 15);
    sViewsWithIds.put(R.id.textCurrencyCode2, 16);
    sViewsWithIds.put(R.id.textView3, 17);
    sViewsWithIds.put(R.id.layoutDiscount, 18);
    sViewsWithIds.put(R.id.editDiscount, 19);
    sViewsWithIds.put(R.id.beforeDate, 20);
    sViewsWithIds.put(R.id.progressBar, 21);
  }

  private final ConstraintLayout root;

  /**
   * Inverse listener created in the private constructor and attached to editMessage only on a pass
   * that sees bit 0x2.
   */
  private InverseBindingListener callback;

  /**
   * Bit 0x1 means the model changed and bit 0x2 means everything must be rebound. Starting at -1L,
   * with all bits set, makes hasPendingBindings report true until the first pass, even before
   * invalidateAll replaces it with 0x2.
   */
  private long dirtyFlags = -1L;

  public ActivityRegfeeSettingsBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    // 22 is the slot count, covering indexes 0 to 21 as read by the private constructor.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 22, sIncludes, sViewsWithIds));
  }

  @Override
  public void setModel(@Nullable Surcharge model) {
    // The field is written before the flag and rebind request, so the pass that follows reads this
    // model.
    this.mModel = model;
    synchronized(this) {
      // OR keeps an already pending 0x2; for example 0x2 becomes 0x3, and the next pass both sets
      // the text and installs the watcher.
      dirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(3);
    // requestRebind schedules executeBindings instead of running it here, so the text updates on a
    // later pass.
    super.requestRebind();
  }

  public void invalidateAll() {
    synchronized(this) {
      // Assignment rather than OR replaces a pending 0x1, which loses nothing because 0x2 also
      // makes the pass refresh the text.
      dirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // Any nonzero value counts, including the initial -1L.
      if ((dirtyFlags) != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Copying and clearing in one locked step means a setModel arriving during this pass sets a
      // fresh bit and causes another pass instead of being wiped.
      dirtyFlags = this.dirtyFlags;
      this.dirtyFlags = 0;
    } 
    // Read once into a local so a concurrent setModel cannot swap the model between the null check
    // and getMessage.
    Surcharge model = mModel;
    String modelMessage = null;
    // Flags of 0x1 (after setModel) set only the text. Flags of 0x2 (after invalidateAll) also install
    // the watcher. A null model sets the text from null.
    if ((dirtyFlags & 0x3L) != 0L) {
      if ((model != null)) {
        modelMessage = model.getMessage();
      }
    }
    if ((dirtyFlags & 0x3L) != 0L) {
      TextViewBindingAdapter.setText(this.editMessage, modelMessage);
    }
    if ((dirtyFlags & 0x2L) != 0L) {
      // Only the final inverse-binding listener is attached; the before, on and after text-change
      // hooks are passed as null.
      TextViewBindingAdapter.setTextWatcher(this.editMessage, null, null, null, callback);
    }
  }

  @Override
  protected boolean onFieldChange(int index, Object localFieldObj, int fieldId) {
    // With no observable local fields tracked, no field change ever marks this binding dirty.
    return false;
  }

  private ActivityRegfeeSettingsBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root,
      Object[] bindings) {
    // The casts fix which slot feeds each base parameter; slot 1 is editMessage and slot 20
    // beforeDate, with slots 2 to 21 matching the ID table.
    super(bindingComponent, root, 0
        , (com.google.android.material.appbar.AppBarLayout) bindings[2]
        , (android.widget.TextView) bindings[20]
        , (com.google.android.material.textfield.TextInputEditText) bindings[15]
        , (com.google.android.material.textfield.TextInputEditText) bindings[19]
        , (com.google.android.material.textfield.TextInputEditText) bindings[1]
        , (com.google.android.material.textfield.TextInputEditText) bindings[11]
        , (com.google.android.material.textfield.TextInputLayout) bindings[14]
        , (com.google.android.material.textfield.TextInputLayout) bindings[18]
        , (com.google.android.material.textfield.TextInputLayout) bindings[8]
        , (com.google.android.material.textfield.TextInputLayout) bindings[10]
        , (android.widget.Spinner) bindings[13]
        , (android.widget.ProgressBar) bindings[21]
        , (android.widget.RadioButton) bindings[5]
        , (android.widget.RadioGroup) bindings[4]
        , (android.widget.RadioButton) bindings[6]
        , (android.widget.RadioButton) bindings[7]
        , (android.widget.TextView) bindings[9]
        , (android.widget.TextView) bindings[16]
        , (android.widget.TextView) bindings[12]
        , (android.widget.TextView) bindings[17]
        , (com.google.android.material.appbar.MaterialToolbar) bindings[3]
        );
    // Runs when the user edits editMessage, copying the current text into the model's message.
    this.callback = new InverseBindingListener() {
      @Override
      public void onChange() {
        // inverse binding event handler
        String inverseEditMessage = TextViewBindingAdapter.getTextString(editMessage);
        Surcharge model = mModel;
        // model != null
        boolean modelJavaLangObjectNull = (model) != (null);
        if (modelJavaLangObjectNull) {
          model.setMessage(inverseEditMessage);
        }
      }
    };
    // Tags on editMessage and the root are reset to null once mapping has located them.
    this.editMessage.setTag(null);
    this.root = (ConstraintLayout) bindings[0];
    this.root.setTag(null);
    // Links the root view back to this binding object.
    setRootTag(root);
    // Sets 0x2 so the first pass fills the text and installs callback; callback is assigned above
    // this call, so the listener installed is never null.
    invalidateAll();
  }
}
