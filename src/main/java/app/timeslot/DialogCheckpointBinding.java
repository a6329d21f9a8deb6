/*
 * Abstract data-binding base for the dialog_checkpoint layout. It holds the type spinner, the root
 * layout, the radius and sequence-number inputs with their wrapping layouts, and a checkpoint view
 * model slot for subclasses. Both static inflate methods go through
 * ViewDataBinding.inflateInternal with no parent, so the dialog view is created unattached and the
 * result is cast to this base type.
 */
package app.timeslot;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.racetime.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.quavedex.touch2race.dialog.CheckpointDialog;

public abstract class DialogCheckpointBinding extends ViewDataBinding {

  public abstract void setViewModel( @Nullable CheckpointDialog.CheckpointViewModel viewModel);

  protected CheckpointDialog.CheckpointViewModel viewModel;

  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final TextInputEditText radiusInput;

  @NonNull
  public final TextInputEditText sequenceNumInput;

  @NonNull
  public final TextInputLayout radiusLayout;

  @NonNull
  public final TextInputLayout sequenceNumLayout;

  @NonNull
  public final Spinner typeSpinner;

  /**
   * Arguments are stored as given, with no null check. A subclass must pass views in this
   * parameter order, which differs from the field declaration order, for example radiusLayout
   * before sequenceNumInput.
   */
  protected DialogCheckpointBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Spinner typeSpinner, ConstraintLayout rootLayout, TextInputEditText radiusInput,
      TextInputLayout radiusLayout, TextInputEditText sequenceNumInput,
      TextInputLayout sequenceNumLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.typeSpinner = typeSpinner;
    this.rootLayout = rootLayout;
    this.radiusInput = radiusInput;
    this.sequenceNumInput = sequenceNumInput;
    this.radiusLayout = radiusLayout;
    this.sequenceNumLayout = sequenceNumLayout;
  }

  /**
   * Inflates the layout with the default binding component.
   */
  @NonNull
  public static DialogCheckpointBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form passes DataBindingUtil's default component on to the deprecated
    // overload.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates the layout with the given binding component.
   */
  @Deprecated
  @NonNull
  public static DialogCheckpointBinding inflate( @NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The null parent and false attach flag mean the caller must place the returned root, such as
    // in a dialog.
    return (DialogCheckpointBinding)inflateInternal(inflater, R.layout.dialog_checkpoint, null, false, component);
  }
}
