/*
 * Receives Firebase Cloud Messaging pushes and uses their data payload to start or stop
 * TraceService remotely. The '_action' value 'start_trace' starts tracking and forwards any
 * 'eventKey' as the package-prefixed EVENT_KEY extra. The value 'stop_trace' stops tracking. Each
 * refreshed FCM token is stored through UserAccount under the signed-in user's uid.
 */
package org.quavedex.touch2race.service;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.quavedex.touch2race.repository.UserAccount;
import org.quavedex.touch2race.core.Utils;

public class RemoteMessagingService extends FirebaseMessagingService {
    private static final String TAG = RemoteMessagingService.class.getSimpleName();

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Log.d(TAG, "From: " + message.getFrom());
        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Map<String, String> data = message.getData();
            String action = data.get("_action");
            // Any other or missing '_action' is ignored, and no other data keys are read.
            if ("start_trace".equals(action)) {
                Intent intentTrace = new Intent(this, TraceService.class);
                if (data.containsKey("eventKey")) {
                    intentTrace.putExtra(Utils.prefixWithPackage("EVENT_KEY"),
                            data.get("eventKey"));
                }
                // From Android O on, a background start must use startForegroundService.
                // TraceService keeps that contract by calling startForeground early in
                // onStartCommand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intentTrace);
                }
                else {
                    startService(intentTrace);
                }
            }
            else if ("stop_trace".equals(action)) {
                Intent intentTrace = new Intent(this, TraceService.class);
                stopService(intentTrace);
            }
        }
        if (message.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With nobody signed in, the new token is dropped and not stored.
        if (user != null) {
            UserAccount.saveFcmToken(token, user.getUid());
        }
    }
}
