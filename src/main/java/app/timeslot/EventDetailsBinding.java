/*
 * Abstract data-binding base for the fragment_event_details layout. The constructor receives every
 * identified view of the layout in a fixed parameter order. It keeps only the billing buttons and
 * descriptions, the country spinner, the payment reason text, the payments section and the service
 * fee button, and drops the rest. The view model slot is filled by the subclass's setViewModel.
 * The static inflate methods create the layout through inflateInternal, attached to a root or not.
 */
package app.timeslot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.racetime.R;

import com.google.android.gms.maps.MapView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import org.quavedex.touch2race.event.details.EventViewModel;

public abstract class EventDetailsBinding extends ViewDataBinding {

  public abstract void setViewModel( @Nullable EventViewModel viewModel);

  /**
   * Read by the subclass's executeBindings to reach routesLiveData. Null is allowed and leads to
   * the country spinner being given a null list.
   */
  protected EventViewModel viewModel;

  @NonNull
  public final Button billingConnectedButton;

  @NonNull
  public final ImageButton billingNotConnectedButton;

  @NonNull
  public final TextView billingConnectedDesc;

  @NonNull
  public final TextView billingNotConnectedDesc;

  @NonNull
  public final Spinner countrySpinner;

  @NonNull
  public final TextView paymentReasonText;

  @NonNull
  public final LinearLayout paymentSection;

  @NonNull
  public final Button serviceFeePayButton;

  /**
   * Parameter order must match the casts in the subclass constructor. countrySpinner and
   * eventTypeSpinner are different views.
   */
  protected EventDetailsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button billingButtonConnected, ImageButton billingButtonNotConnected,
      TextView billingDescConnected, TextView billingDescNotConnected, Spinner countrySpinner,
      TextView deepLink, LinearLayout deepLinkSection, MapView eventLocationMap,
      TextInputEditText eventTitleInput, Spinner eventTypeSpinner, SwitchMaterial isPublic,
      SwitchMaterial isSlotted, SwitchMaterial isVirtual, ProgressBar locationProgressBar,
      RelativeLayout locationProgressIndicator, FrameLayout mapFrame, TextView paymentReason,
      ImageButton removeEventLocationButton, LinearLayout sectionBilling,
      LinearLayout sectionPayments, Button serviceFeePay, Button setLocationButton,
      TextView startDateView, TextView startTimeView, SwitchMaterial useGps, TextView validFromDate,
      TextView validThruDate, LinearLayout virtualSection) {
    // _localFieldCount is the number of observable slots the subclass watches;
    // FragmentEventDetailsBinding passes 1, for its routes LiveData.
    super(_bindingComponent, _root, _localFieldCount);
    // Parameter and field names differ. billingButtonConnected becomes billingConnectedButton,
    // paymentReason becomes paymentReasonText, sectionPayments becomes paymentSection and
    // serviceFeePay becomes serviceFeePayButton. Renaming one side requires checking the other.
    this.billingConnectedButton = billingButtonConnected;
    this.billingNotConnectedButton = billingButtonNotConnected;
    this.billingConnectedDesc = billingDescConnected;
    this.billingNotConnectedDesc = billingDescNotConnected;
    this.countrySpinner = countrySpinner;
    this.paymentReasonText = paymentReason;
    this.paymentSection = sectionPayments;
    this.serviceFeePayButton = serviceFeePay;
  }

  /**
   * Inflates the layout with the default binding component.
   */
  @NonNull
  public static EventDetailsBinding inflate( @NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload with DataBindingUtil's default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates the layout with the given binding component.
   */
  @Deprecated
  @NonNull
  public static EventDetailsBinding inflate( @NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot true adds the inflated view under root. The cast expects the layout to produce
    // a subclass of this type, such as FragmentEventDetailsBinding.
    return (EventDetailsBinding)inflateInternal(inflater, R.layout.fragment_event_details, root, attachToRoot, component);
  }
}
