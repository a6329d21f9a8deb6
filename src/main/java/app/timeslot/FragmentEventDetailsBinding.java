/*
 * Concrete binding for fragment_event_details that keeps the country spinner in step with the view
 * model's routes LiveData. setViewModel and invalidateAll set dirty bits and request a rebind.
 * executeBindings then copies and clears the bits under the lock, registers local field 0 on the
 * current routesLiveData, reads its value and passes it to SpinnerBindings.setItems. When that
 * LiveData changes, onFieldChange sets bit 0x1, so the next rebind repeats the same path. Every
 * other view is only located by mapBindings and handed to the base constructor.
 */
package app.timeslot;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import app.racetime.R;

import com.google.android.gms.maps.MapView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import java.util.List;

import org.quavedex.touch2race.event.details.EventViewModel;
import org.quavedex.touch2race.model.GeoRegion;
import org.quavedex.touch2race.widget.SpinnerBindings;

/**
 * Needed for the unchecked cast of Object to LiveData<List<GeoRegion>> in onFieldChange.
 */
@SuppressWarnings("unchecked")
public class FragmentEventDetailsBinding extends EventDetailsBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Slot 0 is the scroll view root and slot 1 the country spinner. The ids fill slots 2 to 28, so
   * mapBindings needs 29 slots.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.eventTitleCtrl, 2);
    sViewsWithIds.put(R.id.startDate, 3);
    sViewsWithIds.put(R.id.startTime, 4);
    sViewsWithIds.put(R.id.eventTypeCtrl, 5);
    sViewsWithIds.put(R.id.isPublicCtl, 6);
    sViewsWithIds.put(R.id.useGps, 7);
    sViewsWithIds.put(R.id.virtualSection, 8);
    sViewsWithIds.put(R.id.isVirtual, 9);
    sViewsWithIds.put(R.id.isSlotted, 10);
    sViewsWithIds.put(R.id.validFromDate, 11);
    sViewsWithIds.put(R.id.validThruDate, 12);
    sViewsWithIds.put(R.id.deepLinkSection, 13);
    sViewsWithIds.put(R.id.deepLink, 14);
    sViewsWithIds.put(R.id.setLocationButton, 15);
    sViewsWithIds.put(R.id.locationProgressIndicator, 16);
    sViewsWithIds.put(R.id.locationProgressBar, 17);
    sViewsWithIds.put(R.id.mapFrame, 18);
    sViewsWithIds.put(R.id.event_location_map, 19);
    sViewsWithIds.put(R.id.remove_event_location_button, 20);
    sViewsWithIds.put(R.id.sectionPayments, 21);
    sViewsWithIds.put(R.id.paymentReason, 22);
    sViewsWithIds.put(R.id.service_fee_pay, 23);
    sViewsWithIds.put(R.id.sectionBilling, 24);
    sViewsWithIds.put(R.id.billingDescNotConnected, 25);
    sViewsWithIds.put(R.id.billingDescConnected, 26);
    sViewsWithIds.put(R.id.billingButtonNotConnected, 27);
    sViewsWithIds.put(R.id.billingButtonConnected, 28);
  }

  @NonNull
  private final ScrollView scrollView;

  /**
   * Bits: 0x1 routes LiveData changed, 0x2 view model replaced, 0x4 full rebind. The constructor's
   * invalidateAll overwrites this start value.
   */
  private long mDirtyFlags = -1;

  /**
   * mapBindings walks the view tree once and fills a 29-entry array. Views with ids go to the
   * slots given in sViewsWithIds, and the root and country spinner fill slots 0 and 1.
   */
  public FragmentEventDetailsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 29, sIncludes, sViewsWithIds));
  }
  /**
   * Only fieldId 0 marks the binding dirty and returns true; any other id returns false, so no
   * rebind follows from it.
   */
  private boolean onChangeRoutesLiveData(LiveData<List<GeoRegion>> liveData, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Local field 0 is the slot that executeBindings registers with updateLiveDataRegistration(0,
    // ...); any other localFieldId is ignored.
    switch (localFieldId) {
      case 0 :
        return onChangeRoutesLiveData((LiveData<List<GeoRegion>>) object, fieldId);
    }
    return false;
  }

  @Override
  public void setViewModel(@Nullable EventViewModel viewModel) {
    // The model is stored before the bit is set, so a rebind triggered by the flag always reads
    // the new model.
    this.viewModel = viewModel;
    synchronized(this) {
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(4);
    super.requestRebind();
  }

  public void invalidateAll() {
    synchronized(this) {
      // Assigning instead of OR-ing drops any pending 0x1 or 0x2 bit. executeBindings tests all
      // three bits with one mask, so the outcome is the same.
      mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  protected void executeBindings() {
    // Copying and zeroing under the lock means a change that arrives during binding sets fresh
    // bits and causes a later pass instead of being lost.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    // viewModel.routesLiveData
    LiveData<List<GeoRegion>> viewModelRoutesLiveData = null;
    // viewModel.routesLiveData.getValue()
    java.util.List<org.quavedex.touch2race.model.GeoRegion> viewModelRoutesLiveDataGet = null;
    // viewModel
    org.quavedex.touch2race.event.details.EventViewModel viewModel = this.viewModel;

    // Mask 0x7 covers all three bits, so any change rereads the whole chain. For example, after
    // setViewModel the flags are 0x2, and 0x2 & 0x7 = 0x2, which is nonzero.
    if ((dirtyFlags & 0x7L) != 0) {


      if (viewModel != null) {
        // read viewModel.routesLiveData
        viewModelRoutesLiveData = viewModel.routesLiveData;
      }
      // Passing null unregisters the previously observed LiveData, so a replaced or cleared view
      // model stops driving onFieldChange.
      updateLiveDataRegistration(0, viewModelRoutesLiveData);


      if (viewModelRoutesLiveData != null) {
        // read viewModel.routesLiveData.getValue()
        viewModelRoutesLiveDataGet = viewModelRoutesLiveData.getValue();
      }
    }

    // Same mask as above, so the spinner is updated on every pass that reread the value.
    if ((dirtyFlags & 0x7L) != 0) {

      // Fills the country spinner with the countries of routesLiveData. The list is null when the
      // view model or its LiveData is null, or no value has been set.
      SpinnerBindings.setItems(this.countrySpinner, viewModelRoutesLiveDataGet);
    }
  }
  @Override
  public boolean hasPendingBindings() {
    // Flags left nonzero by the constructor, setViewModel or a LiveData change count as pending
    // until executeBindings clears them.
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Passes 1 as the local field count for the single routes LiveData slot used by onFieldChange
   * and executeBindings.
   */
  private FragmentEventDetailsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root,
      @NonNull Object[] bindings) {
    // The slot indices in these casts must match sViewsWithIds. eventTypeSpinner (slot 5) and
    // countrySpinner (slot 1) are distinct spinners.
    super(bindingComponent, root, 1
        , (Button) bindings[28]
        , (ImageButton) bindings[27]
        , (TextView) bindings[26]
        , (TextView) bindings[25]
        , (Spinner) bindings[1]
        , (TextView) bindings[14]
        , (LinearLayout) bindings[13]
        , (MapView) bindings[19]
        , (TextInputEditText) bindings[2]
        , (Spinner) bindings[5]
        , (SwitchMaterial) bindings[6]
        , (SwitchMaterial) bindings[10]
        , (SwitchMaterial) bindings[9]
        , (ProgressBar) bindings[17]
        , (RelativeLayout) bindings[16]
        , (FrameLayout) bindings[18]
        , (TextView) bindings[22]
        , (ImageButton) bindings[20]
        , (LinearLayout) bindings[24]
        , (LinearLayout) bindings[21]
        , (Button) bindings[23]
        , (Button) bindings[15]
        , (TextView) bindings[3]
        , (TextView) bindings[4]
        , (SwitchMaterial) bindings[7]
        , (TextView) bindings[11]
        , (TextView) bindings[12]
        , (LinearLayout) bindings[8]
        );
    // Clearing the tags on the country spinner and scroll view removes the markers mapBindings
    // used to find them; setRootTag then ties the root to this binding.
    this.countrySpinner.setTag(null);
    this.scrollView = (ScrollView) bindings[0];
    this.scrollView.setTag(null);
    // invalidateAll comes last, so the first executeBindings registers slot 0 and fills the
    // spinner even before a view model is set, in which case it passes a null list.
    setRootTag(root);
    // invalidate flag to let binding know that it has to update the UI bindings.
    invalidateAll();
  }
}
