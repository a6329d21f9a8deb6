/*
 * View-binding wrapper for the dialog_new_event layout. inflate creates the tree unattached and
 * can then add it to the parent. bind resolves five required children by id and throws a
 * NullPointerException naming the first missing id. The fields expose the availability switch,
 * title input, type spinner and start date and time views; the root is cast to LinearLayout.
 */
package app.timeslot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.racetime.R;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogNewEventBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchMaterial eventAvailabilitySwitch;

  @NonNull
  public final TextInputEditText eventTitleInput;

  @NonNull
  public final Spinner eventTypeSpinner;

  @NonNull
  public final TextView startDateView;

  @NonNull
  public final TextView startTimeView;

  /**
   * The startDate and startTime parameters are stored in startDateView and startTimeView; no
   * argument is null-checked, because bind only calls this after every lookup succeeded.
   */
  private DialogNewEventBinding(@NonNull LinearLayout rootView,
      @NonNull SwitchMaterial eventAvailabilitySwitch, @NonNull TextInputEditText eventTitleInput,
      @NonNull Spinner eventTypeSpinner, @NonNull TextView startDate,
      @NonNull TextView startTime) {
    this.rootView = rootView;
    this.eventAvailabilitySwitch = eventAvailabilitySwitch;
    this.eventTitleInput = eventTitleInput;
    this.eventTypeSpinner = eventTypeSpinner;
    this.startDateView = startDate;
    this.startTimeView = startTime;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogNewEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogNewEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true the parent must be non-null, or addView throws. Inflating against
    // the parent without attaching still gives the root the parent's layout params.
    View root = inflater.inflate(R.layout.dialog_new_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogNewEventBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order eventAvailabilityCtrl, eventTitleCtrl, eventTypeCtrl, startDate,
    // startTime. The first null one sets id and leaves the block, so only that id is reported even
    // if later views are also absent.
    missingId: {
      // Field names differ from layout ids: the switch, title input and type spinner come from the
      // ids ending in Ctrl.
      SwitchMaterial eventAvailabilitySwitch = rootView.findViewById(R.id.eventAvailabilityCtrl);
      if (eventAvailabilitySwitch == null) {
        id = R.id.eventAvailabilityCtrl;
        break missingId;
      }
      TextInputEditText eventTitleInput = rootView.findViewById(R.id.eventTitleCtrl);
      if (eventTitleInput == null) {
        id = R.id.eventTitleCtrl;
        break missingId;
      }
      Spinner eventTypeSpinner = rootView.findViewById(R.id.eventTypeCtrl);
      if (eventTypeSpinner == null) {
        id = R.id.eventTypeCtrl;
        break missingId;
      }
      TextView startDate = rootView.findViewById(R.id.startDate);
      if (startDate == null) {
        id = R.id.startDate;
        break missingId;
      }
      TextView startTime = rootView.findViewById(R.id.startTime);
      if (startTime == null) {
        id = R.id.startTime;
        break missingId;
      }
      // A root that is not a LinearLayout makes this cast throw ClassCastException rather than the
      // missing-id error.
      return new DialogNewEventBinding((LinearLayout) rootView, eventAvailabilitySwitch,
          eventTitleInput, eventTypeSpinner, startDate, startTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
