/*
 * Runs as a foreground service that follows one participant through a race by GPS. onStartCommand
 * reads the event key, a virtual flag and an optional participant, then shows the ongoing
 * notification. It loads the event's checkpoints and only then requests GPS updates. Updates are
 * processed only while 'started' is true. In a real race that flag follows startTime in the
 * participant's Firestore document; in a virtual race it is set 15 seconds after launch.
 * checkLocation walks the checkpoints in order, detects passing the finish, and saves positions.
 * onDestroy releases the listener, GPS updates and scheduler.
 */
package org.quavedex.touch2race.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import app.racetime.R;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.maps.android.SphericalUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.quavedex.touch2race.event.details.EventDetailsActivity;
import org.quavedex.touch2race.model.RaceEvent;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.model.types.RoleTypes;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.repository.RaceRepository;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.core.Utils;

public class TraceService extends Service implements LocationListener {
    /**
     * Initial minimum movement in meters between two saved positions. It matches the 3 m distance
     * filter of the first GPS request.
     */
    private static final Double FENCE_RADIUS = 3.0;

    private LocationManager locationManager;
    private RaceRepository repository;
    private FirebaseUser user;
    @Nullable
    private ListenerRegistration listenerRegistration;
    private String eventKey;
    private boolean isVirtual;
    private Vibrator vibrator;
    /**
     * Index of the checkpoint currently watched. It advances only when the racer leaves a
     * non-finish checkpoint's fence, so checkpoints must be passed in list order.
     */
    private int checkpointIndex = 0;
    /**
     * Keyed by checkpoint key: absent means not reached yet, true means inside its fence, false
     * means already left.
     */
    private Map<String, Boolean> checkpointStates;
    private boolean started;
    private Racer participant;
    private Timestamp finishTime;
    private boolean finished;
    /**
     * Smallest distance in meters seen to the finish checkpoint. A value of -1 means the finish
     * approach has not begun.
     */
    private double bestDistance;
    /**
     * Number of consecutive updates since the racer last got closer to the finish.
     */
    private int risingDistanceCount;
    /**
     * Minimum movement between saved positions. It starts at FENCE_RADIUS and drops to 0 on the
     * finish approach so that every position is kept.
     */
    private double distanceThreshold;

    private List<RaceEvent> checkpoints;
    private Location lastLocation;

    /**
     * Single thread used only for the delayed start of a virtual race. onDestroy shuts it down.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    public TraceService() {
        isVirtual = false;
        checkpointStates = new HashMap<>();
        started = false;
        finished = false;
        distanceThreshold = FENCE_RADIUS;
        bestDistance = -1;
        risingDistanceCount = 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called only on Android O and up, where NotificationChannel exists. Creating a channel whose
     * id already exists leaves it in place, so every start can call this. The returned id is what
     * the builder is given.
     */
    private String createNotificationChannel() {
        NotificationChannel chan = new NotificationChannel(
                "racetime_trace", "Trace Service", NotificationManager.IMPORTANCE_LOW);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(chan);
        }
        return "racetime_trace";
    }

    private String currentUserId() {
        // Uses the odd id "_ND_" when no user was signed in at onCreate.
        return user != null ? user.getUid() : "_ND_";
    }

    /**
     * The sequence counts down as checkpoints are passed. At checkpointIndex 0 it is 999; after
     * two checkpoints it is 997. The distance is null for a checkpoint hit and holds the remaining
     * meters on the finish approach.
     */
    private void reportProgress(Double distance) {
        int sequence = 999 - checkpointIndex;
        repository.updateSequenceActive(eventKey, currentUserId(), sequence, distance);
    }

    /**
     * Per update, first moves the state of the current checkpoint or the finish forward, then
     * decides whether to save the position. The lint permission check is silenced for the GPS
     * re-request made on the finish approach.
     */
    @SuppressLint("MissingPermission")
    private void checkLocation(Location currentLocation) {
        /* Check whether a checkpoint was reached */
        if (checkpoints != null && ! checkpoints.isEmpty()
                && checkpointIndex < checkpoints.size()) {
            RaceEvent checkpoint = checkpoints.get(checkpointIndex);
            // Only the current checkpoint is checked, and only when it is unreached (absent) or
            // the racer is inside it (true). A false entry is never looked at again.
            if (! checkpointStates.containsKey(checkpoint.key())
                    || checkpointStates.get(checkpoint.key())) {
                Double distInMeters = SphericalUtil.computeDistanceBetween(
                        new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()),
                        new LatLng(checkpoint.getLocation().getLatitude(), checkpoint.getLocation().getLongitude())
                );
                Double limit = checkpoint.getRadius().doubleValue();
                // First visit: the checkpoint counts as reached only when the racer is strictly
                // inside its radius, for example 12 m from a 15 m checkpoint. Nothing is recorded
                // while the racer is still outside.
                if (! checkpointStates.containsKey(checkpoint.key())) {
                    if (distInMeters.compareTo(limit) < 0) {
                        checkpointStates.put(checkpoint.key(), true);
                        repository.addCheckpoint(eventKey, currentUserId(), checkpoint.key(), null);
                        if (! isVirtual) {
                            reportProgress(null);
                        }
                    }
                } else {
                    if ("finish".equals(checkpoint.getType())) {
                        // Example of the finish test: distances 8, 5, 6, 7, 9. The first value
                        // sets bestDistance to 8. At 5 the racer is closer, so best becomes 5,
                        // finishTime is taken and the count resets. At 6 and 7 the count reaches 1
                        // and 2. At 9 it reaches 3, the finish fires, and the recorded time is the
                        // one of the closest approach.
                        if (bestDistance > 0) {
                            if (distInMeters >= bestDistance) {
                                risingDistanceCount++;
                            } else {
                                bestDistance = distInMeters;
                                finishTime = Timestamp.now();
                                risingDistanceCount = 0;
                            }
                            // The finish is taken as passed once the distance has risen more than twice in a row
                            if (risingDistanceCount > 2 && ! finished) {
                                // Set before the asynchronous write, so updates that arrive before
                                // stopSelf neither finish a second time nor report progress.
                                finished = true;
                                participant.setFinishTime(finishTime);
                                // GPS updates are removed and the service stops whether or not the
                                // write succeeded; only the vibration depends on success.
                                repository.finishParticipant(participant, (aVoid, e) -> {
                                    if (e == null) {
                                        if (vibrator != null && vibrator.hasVibrator()) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                // The waveform has no delay, a 500 ms buzz, a 50 ms
                                                // gap and another 500 ms buzz, and the repeat index
                                                // -1 plays it once.
                                                long[] timings = {0, 500, 50, 500};
                                                int[] amplitudes = {0, 255, 0, 255};
                                                vibrator.vibrate(VibrationEffect.createWaveform(
                                                        timings, amplitudes, -1));
                                            } else {
                                                vibrator.vibrate(500);
                                            }
                                        }
                                    }
                                    locationManager.removeUpdates(TraceService.this);
                                    stopSelf();
                                });
                            }
                        } else {
                            bestDistance = distInMeters;
                            // The first update inside the finish switches GPS from 3 s and 3 m to
                            // 1 s and 1 m. A threshold of 0 then saves every position that moved
                            // at all.
                            locationManager.removeUpdates(TraceService.this);
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, TraceService.this);
                            repository.addComment(eventKey, currentUserId(), "Increasing location updates rate");
                            distanceThreshold = 0;
                        }
                        // once finished, progress would overwrite the FINISH sequence
                        if (! isVirtual && ! finished) {
                            reportProgress(distInMeters);
                        }
                        repository.addComment(eventKey, currentUserId(), "Remaining distance " + distInMeters.toString());
                    } else if (distInMeters.compareTo(limit) > 0) {
                        repository.addComment(eventKey, currentUserId(), "Leaving checkpoint fence");
                        checkpointStates.put(checkpoint.key(), false);
                        checkpointIndex++;
                    }
                }
            }
        }
        /* Save the location */
        if (! started && isVirtual) {
            repository.addPosition(eventKey, currentUserId(), currentLocation, null);
        }
        else if (lastLocation != null) {
            double lastDistance = SphericalUtil.computeDistanceBetween(
                    new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()),
                    new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())
            );
            if (lastDistance > distanceThreshold) {
                repository.addPosition(eventKey, currentUserId(), currentLocation, null);
            }
        }
        else {
            repository.addPosition(eventKey, currentUserId(), currentLocation, null);
        }
        lastLocation = currentLocation;
    }

    /**
     * Follows the participant's Firestore document in a real race. A present startTime sets
     * started, which enables location handling. If startTime disappears after a start, all
     * checkpoint and finish state resets so the restarted race is traced from scratch. A
     * finishTime while started stops the service.
     */
    private EventListener<DocumentSnapshot> participantListener = (documentSnapshot, error) -> {
        if (error != null) {
            CrashReporter.reportError(error);
            return;
        }
        if (documentSnapshot == null) {
            return;
        }
        if (documentSnapshot.exists()) {
            Map<String, Object> participantData = Utils.checkMap(documentSnapshot.getData());
            if (participantData != null) {
                // Not passed in for a non-virtual race: kept from the document for the finish
                participant = documentSnapshot.toObject(Racer.class);
                participant.key(documentSnapshot.getId());
                Object timingData = participantData.get("startTime");
                if (timingData != null) {
                    started = true;
                } else {
                    if (started) {
                        // Remove all previously cached checkpoint states
                        checkpointStates.clear();
                        // and follow the restarted race from its first checkpoint to a new finish
                        checkpointIndex = 0;
                        bestDistance = -1;
                        risingDistanceCount = 0;
                        finished = false;
                        finishTime = null;
                    }
                    started = false;
                }
                timingData = participantData.get("finishTime");
                if (started && timingData != null) {
                    stopSelf();
                }
            }
        }
    };

    /**
     * Called only after the checkpoints have loaded. It asks for GPS updates every 3 s and 3 m. If
     * GPS is off or the location permission is missing, it records gpsOn as false and stops the
     * service instead of waiting. onProviderEnabled and onProviderDisabled keep that flag in step
     * afterwards.
     */
    private void startLocationUpdates() {
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                repository.addComment(eventKey, currentUserId(), "Provider is requested for updates");
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 3, this);
                repository.setGpsOn(eventKey, currentUserId(), true);
            } else {
                repository.addComment(eventKey, currentUserId(), "Provider not enabled. Stopping the service.");
                repository.setGpsOn(eventKey, currentUserId(), false);
                stopSelf();
            }
        } catch (SecurityException e) {
            repository.addComment(eventKey, currentUserId(), e.getMessage());
            repository.setGpsOn(eventKey, currentUserId(), false);
            stopSelf();
        }
    }

    /**
     * The user is captured once per service instance, so a later sign-in or sign-out does not
     * change the id used in the writes.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        user = FirebaseAuth.getInstance().getCurrentUser();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    /**
     * Each call reloads the event, mode and participant from the intent and builds a new
     * repository for that event. This includes a redelivery after the process was killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        eventKey = intent.getStringExtra(Utils.prefixWithPackage("EVENT_KEY"));
        isVirtual = intent.getBooleanExtra(Utils.prefixWithPackage("virtual"), false);
        participant = intent.getParcelableExtra(Utils.prefixWithPackage("participant"));
        repository = new RaceRepository(eventKey);

        // Tapping the notification opens the event details in the participant role, with a
        // stop_trace action extra.
        Intent notificationIntent = new Intent(this, EventDetailsActivity.class);
        if (eventKey != null) {
            notificationIntent.putExtra(Utils.prefixWithPackage("EVENT_KEY"), eventKey);
            notificationIntent.putExtra(Utils.prefixWithPackage("USER_ROLE"), RoleTypes.PARTICIPANT);
            notificationIntent.putExtra(Utils.prefixWithPackage("_action"), "stop_trace");
        }
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = createNotificationChannel();

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            notificationBuilder.setSmallIcon(R.drawable.ic_trace_notification);
            notificationBuilder.setContentTitle(getText(R.string.msg_trace_svc_race_tracking_title));
            notificationBuilder.setContentText(getText(R.string.msg_trace_svc_race_tracking_msg));
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setTicker(getText(R.string.msg_trace_svc_race_started));

            notification = notificationBuilder.build();
        }
        else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            notificationBuilder.setSmallIcon(R.drawable.ic_trace_notification);
            notificationBuilder.setContentTitle(getText(R.string.msg_trace_svc_race_tracking_title));
            notificationBuilder.setContentText(getText(R.string.msg_trace_svc_race_tracking_msg));
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setTicker(getText(R.string.msg_trace_svc_race_started));

            notification = notificationBuilder.build();
        }
        // Called before any asynchronous work, because a service started through
        // startForegroundService must enter the foreground promptly or the system stops it.
        startForeground(2324, notification);

        repository.addComment(eventKey, currentUserId(), "Trace service is active");

        // A load error or an event without checkpoints stops the service before any GPS update is
        // requested.
        repository.loadCheckpoints("_default", (events, repositoryException) -> {
            if (repositoryException != null || events.isEmpty()) {
                stopSelf();
            }
            else {
                checkpoints = events;
                startLocationUpdates();
            }
        });

        // A real race waits for the participant document to gain a startTime. A virtual race
        // starts itself 15 s after launch with a vibration. 'started' becomes true when the
        // repository call answers, whatever its result.
        if (! isVirtual) {
            listenerRegistration = FirebaseFirestore.getInstance()
                    .collection(EventCollectionName.collectionName())
                    .document(eventKey)
                    .collection("participants")
                    .document(user.getUid())
                    .addSnapshotListener(participantListener);
        }
        else {
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    if (vibrator != null && vibrator.hasVibrator()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            VibrationEffect effect = VibrationEffect.createOneShot(500, 255);
                            vibrator.vibrate(effect);
                        }
                        else {
                            vibrator.vibrate(500);
                        }
                    }
                    if (participant != null) {
                        repository.startParticipants(Collections.singletonList(participant), (aBoolean, e) -> {
                            started = true;
                        });
                    }
                }
            }, 15, TimeUnit.SECONDS);
        }
        // If the process is killed, Android recreates the service and redelivers this same intent,
        // so its extras must be enough to resume.
        return START_REDELIVER_INTENT;
    }

    /**
     * shutdownNow also cancels a pending virtual start when the service stops within its first 15
     * s.
     */
    @Override
    public void onDestroy() {
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        scheduler.shutdownNow();
        super.onDestroy();
    }

    /**
     * Updates that arrive before the race has started are dropped entirely; no position is saved.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (started) {
            checkLocation(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Only logged, with the provider name; neither the status value nor gpsOn is changed.
        repository.addComment(eventKey, currentUserId(), String.format("Provider status %1$s", provider));
    }

    @Override
    public void onProviderEnabled(String provider) {
        repository.addComment(eventKey, currentUserId(), String.format("Provider %1$s is enabled", provider));
        repository.setGpsOn(eventKey, currentUserId(), true);
    }

    @Override
    public void onProviderDisabled(String provider) {
        repository.addComment(eventKey, currentUserId(), String.format("Provider %1$s is disabled", provider));
        repository.setGpsOn(eventKey, currentUserId(), false);
    }
}
