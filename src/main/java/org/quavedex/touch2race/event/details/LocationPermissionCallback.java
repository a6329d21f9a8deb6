/*
 * Handles the outcome of a location permission request for the event details page. On a grant it
 * shows the page's progress indicator, asks the fused location client for the last known fix, and
 * places that fix on the page's map. On a denial, or when there is no fix, it shows a snackbar
 * instead.
 */
package org.quavedex.touch2race.event.details;

import android.annotation.SuppressLint;
import android.location.Location;
import android.view.View;

import app.racetime.R;

import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.GeoPoint;

import org.quavedex.touch2race.BaseActivity;

/**
 * Sets the event location from a location fix once the location permission is granted.
 */
class LocationPermissionCallback implements BaseActivity.PermissionCallback {

    private final EventDetailsFragment fragment;
    private final EventDetailsActivity activity;

    LocationPermissionCallback(EventDetailsFragment fragment, EventDetailsActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    /**
     * Called only after the permission has been granted, which is why the missing-permission lint
     * check is suppressed here.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onPermissionGranted(String permission) {
        fragment.locationProgress.setVisibility(View.VISIBLE);
        // The listener is tied to the activity, so the Tasks API drops it when the activity stops.
        LocationServices.getFusedLocationProviderClient(activity).getLastLocation()
                .addOnCompleteListener(activity, task -> {
                    fragment.locationProgress.setVisibility(View.GONE);
                    // A failed task and a successful task with no cached fix both give null here,
                    // and both end in the error snackbar.
                    Location location = task.isSuccessful() ? task.getResult() : null;
                    if (location == null) {
                        Snackbar.make(activity.findViewById(R.id.coordinator),
                                R.string.msg_unexpected_error, Snackbar.LENGTH_SHORT).show();
                        return;
                    }
                    fragment.lastLocation = location;
                    // The map may not be ready yet, so the fix is shown only once getMapAsync
                    // hands over the map.
                    fragment.mapView.getMapAsync(map -> {
                        fragment.googleMap = map;
                        fragment.showLocation(new GeoPoint(location.getLatitude(), location.getLongitude()));
                    });
                });
    }

    @Override
    public void onPermissionDenied(String permission) {
        Snackbar.make(activity.findViewById(R.id.coordinator),
                R.string.msg_location_serv_not_permited, Snackbar.LENGTH_LONG).show();
    }
}
