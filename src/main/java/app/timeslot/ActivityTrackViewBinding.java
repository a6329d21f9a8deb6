/*
 * Wraps the activity_track_view layout. inflate builds the view tree unattached and can then add
 * it to a parent. bind looks up each required child by id and either builds the binding or throws,
 * naming the first id it could not find. Only the root, progress bar and toolbar are kept as
 * fields; the app bar, map container and container are checked for presence but not stored.
 */
package app.timeslot;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;

import app.racetime.R;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityTrackViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityTrackViewBinding(@NonNull CoordinatorLayout rootView,@NonNull AppBarLayout appbar,@NonNull CoordinatorLayout container,@NonNull FragmentContainerView mapView,@NonNull ProgressBar progressBar,@NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.toolbar = toolbar;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTrackViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTrackViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding afterwards still applies the parent's layout params,
    // and it returns the inflated root rather than the parent; attachToParent true with a null
    // parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_track_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTrackViewBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup records its id and breaks out of the labeled block, so the checks stop at
    // the first missing view; they run in the order appbar, mapView, progressBar, toolbar.
    missingId: {
      AppBarLayout appbar = rootView.findViewById(R.id.appbar);
      if (appbar == null) {
        id = R.id.appbar;
        break missingId;
      }
      // The root itself is the container; this cast throws ClassCastException if the layout's root
      // is not a CoordinatorLayout.
      CoordinatorLayout container = (CoordinatorLayout) rootView;

      FragmentContainerView mapView = rootView.findViewById(R.id.mapView);
      if (mapView == null) {
        id = R.id.mapView;
        break missingId;
      }
      ProgressBar progressBar = rootView.findViewById(R.id.progressBar);
      if (progressBar == null) {
        id = R.id.progressBar;
        break missingId;
      }
      MaterialToolbar toolbar = rootView.findViewById(R.id.toolbar);
      if (toolbar == null) {
        id = R.id.toolbar;
        break missingId;
      }
      return new ActivityTrackViewBinding((CoordinatorLayout) rootView, appbar, container, mapView,
          progressBar, toolbar);
    }
    // getResourceName turns the int id into its readable package:type/entry name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
