package app.timeslot;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.racetime.R;

public class ActivityTipsBinding extends CardBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Slot numbers in the array built by mapBindings. Slot 0 is the root, so ids 1 to 4 need five
   * slots, the count passed in the constructor.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.imageView, 1);
    sViewsWithIds.put(R.id.title, 2);
    sViewsWithIds.put(R.id.text, 3);
    sViewsWithIds.put(R.id.mainAction, 4);
  }

  @NonNull
  private final ConstraintLayout rootLayout;

  /**
   * Starts nonzero; the constructor's invalidateAll then sets it to 1 so the first executeBindings
   * runs.
   */
  private long mDirtyFlags = -1;

  public ActivityTipsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }

  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 1L;
    }
    requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are registered, so a change never requests a rebind.
    return false;
  }

  // Nothing is bound in this layout, so only the dirty flags are cleared.
  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }

  @Override
  public boolean hasPendingBindings() {
    // True from construction or invalidateAll until executeBindings resets the flags to 0.
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  private ActivityTipsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root,
      @NonNull Object[] bindings) {
    // These casts must follow the slots in sViewsWithIds: 1 image, 2 title, 3 text, 4 main action.
    super(bindingComponent, root, 0
        , (ImageView) bindings[1]
        , (Button) bindings[4]
        , (TextView) bindings[3]
        , (TextView) bindings[2]
        );
    this.rootLayout = (ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    // invalidate flag to let binding know that it has to update the UI bindings.
    invalidateAll();
  }
}
