package app.timeslot;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Base for the activity_tips layout; the constructor accepts imageView and mainAction but keeps
 * only the text and title views.
 */
public abstract class CardBinding extends ViewDataBinding {
  @NonNull
  public final TextView text;

  @NonNull
  public final TextView title;

  protected CardBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView imageView, Button mainAction,
      TextView text, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.text = text;
    this.title = title;
  }
}
