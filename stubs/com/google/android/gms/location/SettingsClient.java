// Stand-in for play-services-location's SettingsClient, on the platform LocationManager: the check
// passes when a provider that the requests need is enabled, and otherwise fails with a
// ResolvableApiException whose resolution opens the system location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean satisfied = manager != null;
        if (manager != null) {
            for (LocationRequest each : request.getRequests()) {
                boolean any = false;
                for (String provider : FusedLocationProviderClient.providersFor(each)) {
                    any |= manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider);
                }
                satisfied &= any;
            }
        }
        if (satisfied) {
            // This response carries no location settings states, unlike the real one.
            return Tasks.forResult(new LocationSettingsResponse());
        }
        // The resolution opens the system location settings screen, where the real one shows an
        // in-app dialog that turns location on.
        Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        PendingIntent resolution = PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forException(new ResolvableApiException(
                new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location settings are off", resolution)));
    }
}
