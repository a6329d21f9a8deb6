/*
 * Wraps the fused location provider for one Activity. startUpdates stores a callback, checks that
 * the device location settings can serve a high-accuracy request, and on success asks for updates
 * to that callback. If the settings need a change, the system resolution dialog is started on the
 * Activity with request code 101, and the result goes to that Activity. Nothing here requests
 * updates after that resolution; requestLocationUpdates is public for that. stopUpdates removes
 * whichever callback startUpdates stored last.
 */
package org.quavedex.touch2race;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

import org.quavedex.touch2race.core.CrashReporter;

public class LocationUpdater {
    private Activity activity;
    private LocationCallback locationCallback;
    private FusedLocationProviderClient fusedLocationClient;
    private SettingsClient settingsClient;
    private LocationRequest locationRequest;

    public LocationUpdater(Activity activity) {
        this.activity = activity;

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        settingsClient = LocationServices.getSettingsClient(activity);

        // Asks for at most 5 fixes, aimed at one every 2000 ms with high accuracy, with delivery
        // batched for up to 100000 ms (100 s).
        locationRequest = new LocationRequest();
        locationRequest.setNumUpdates(5);
        locationRequest.setInterval(2000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setMaxWaitTime(100000);
    }

    private void checkLocationSettings() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // With setAlwaysShow(false) the settings dialog may offer a "never" choice; a refusal
        // arrives as a canceled result in the Activity.
        builder.setAlwaysShow(false);
        builder.addLocationRequest(locationRequest);

        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

        task.addOnSuccessListener(locationSettingsResponse -> requestLocationUpdates());

        task.addOnFailureListener(exception -> {
            // Every failure is cast to ApiException. Only RESOLUTION_REQUIRED is acted on; any
            // other status code leaves updates unrequested.
            int statusCode = ((ApiException) exception).getStatusCode();

            if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                try {
                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                    resolvable.startResolutionForResult(activity, 101);
                } catch (IntentSender.SendIntentException sendException) {
                    CrashReporter.reportError(sendException);
                }
            }
        });
    }

    /**
     * Removes the callback last passed to startUpdates; a callback from an earlier call stays
     * registered.
     */
    public void stopUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
    }

    public void startUpdates(LocationCallback locationCallback) {
        this.locationCallback = locationCallback;
        checkLocationSettings();
    }

    /**
     * Removes the given callback whatever is stored, and reports a failed removal task.
     */
    public void stopUpdatesFor(LocationCallback locationCallback) {
        fusedLocationClient.removeLocationUpdates(locationCallback)
                .addOnFailureListener(e -> CrashReporter.reportError(e));
    }

    /**
     * A null Looper delivers callbacks on the calling thread's looper. A missing location
     * permission surfaces as SecurityException and is only reported.
     */
    public void requestLocationUpdates() {
        try {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
        } catch (SecurityException e) {
            CrashReporter.reportError(e);
        }
    }
}
