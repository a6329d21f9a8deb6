/*
 * Declares the views of a settings screen together with a Surcharge model slot, leaving a
 * data-binding subclass to connect the two. The constructor passes the binding component, root and
 * local field count to ViewDataBinding and stores the views callers work with directly. The app
 * bar, the message, price and discount input layouts and textView3 are accepted but not kept as
 * fields. setModel is abstract, so the subclass decides how a new model marks bindings dirty and
 * schedules the rebind that copies it into the views.
 */
package app.timeslot;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.quavedex.touch2race.model.Surcharge;

public abstract class ActivityRegfeeSettingsBinding extends ViewDataBinding {
  @NonNull
  public final TextView beforeDate;

  @NonNull
  public final TextInputEditText editCategoryPrice;

  @NonNull
  public final TextInputEditText editDiscount;

  @NonNull
  public final TextInputEditText editMessage;

  @NonNull
  public final TextInputEditText editPrice;

  @NonNull
  public final TextInputLayout layoutCategoryPrice;

  @NonNull
  public final Spinner listCategories;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RadioButton radioDisabled;

  @NonNull
  public final RadioGroup radioGroup;

  @NonNull
  public final RadioButton radioMandatory;

  @NonNull
  public final RadioButton radioOptional;

  @NonNull
  public final TextView textCurrencyCode1;

  @NonNull
  public final TextView textCurrencyCode2;

  @NonNull
  public final TextView textOverrideCats;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * The current model, read by the subclass when it refreshes views and when it writes user edits
   * back; may be null.
   */
  protected Surcharge mModel;

  /**
   * The subclass must pass views in this parameter order; swapping two views of the same type
   * would compile but bind the wrong widgets.
   */
  protected ActivityRegfeeSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appbar, TextView beforeDate, TextInputEditText editCategoryPrice,
      TextInputEditText editDiscount, TextInputEditText editMessage, TextInputEditText editPrice,
      TextInputLayout layoutCategoryPrice, TextInputLayout layoutDiscount,
      TextInputLayout layoutMessage, TextInputLayout layoutPrice, Spinner listCategories,
      ProgressBar progressBar, RadioButton radioDisabled, RadioGroup radioGroup,
      RadioButton radioMandatory, RadioButton radioOptional, TextView textCurrencyCode1,
      TextView textCurrencyCode2, TextView textOverrideCats, TextView textView3,
      MaterialToolbar toolbar) {
    // _localFieldCount tells the base class how many observable local fields to track; the
    // subclass passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.beforeDate = beforeDate;
    this.editCategoryPrice = editCategoryPrice;
    this.editDiscount = editDiscount;
    this.editMessage = editMessage;
    this.editPrice = editPrice;
    this.layoutCategoryPrice = layoutCategoryPrice;
    this.listCategories = listCategories;
    this.progressBar = progressBar;
    this.radioDisabled = radioDisabled;
    this.radioGroup = radioGroup;
    this.radioMandatory = radioMandatory;
    this.radioOptional = radioOptional;
    this.textCurrencyCode1 = textCurrencyCode1;
    this.textCurrencyCode2 = textCurrencyCode2;
    this.textOverrideCats = textOverrideCats;
    this.toolbar = toolbar;
  }

  /**
   * Implementations store the model and request a rebind; a null model is allowed.
   */
  public abstract void setModel(@Nullable Surcharge model);
}
