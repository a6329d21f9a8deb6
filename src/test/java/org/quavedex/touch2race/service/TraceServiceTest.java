/*
 * Drives TraceService through push messages and simulated GPS fixes, and checks what it writes for
 * event road1: the participant's fields, the checkpoint passes in tracks, and the result. A test
 * lays out a route of checkpoints on one meridian, signs a user in and registers them, starts the
 * service, and starts the racer through RaceRepository. It then feeds fixes with at(), each 5 s of
 * looper time after the last. signedInWithGps must run before at(), since it sets the gps shadow
 * that at() feeds. Passes are read from the tracks collection and matched against the ids that
 * checkpoint() returned.
 */
package org.quavedex.touch2race.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavedex.touch2race.core.RaceService;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.repository.RaceRepository;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A push starts the tracking service, which follows the racer through the route. */
@RunWith(RobolectricTestRunner.class)
public class TraceServiceTest {
    private static final String EVENT = "road1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Set by signedInWithGps and null until then, so at() can only be used after that call.
     */
    private ShadowLocationManager gps;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DocumentReference event() {
        return db.collection("events").document(EVENT);
    }

    /**
     * Adds a checkpoint of the default route at the given latitude on 14 E, with radius 30 and the
     * given order. Its generated id is returned, and checkpointPasses finds that id in the
     * comments of a pass.
     */
    private String checkpoint(String type, double lat, long seq) {
        Map<String, Object> cp = new HashMap<>();
        cp.put("type", type);
        cp.put("location", new GeoPoint(lat, 14.0));
        cp.put("radius", 30L);
        cp.put("sequenceNum", seq);
        return event().collection("routes").document("_default").collection("checkpoints").add(cp).getResult().getId();
    }

    /** One fix 5 s after the last, on the meridian 14 E (0.0001 degrees of latitude is about 11 m). */
    private void at(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(14.0);
        l.setAccuracy(3f);
        // Advances the main looper clock by 5 s, running whatever falls due, before the fix is
        // stamped. As a result, each fix's elapsed-realtime value is 5 s after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Delivers the fix to the listeners registered with the LocationManager; idle() then runs
        // what the service posted in answer.
        gps.simulateLocation(l);
        idle();
    }

    private void push(String action) {
        // setupService creates the messaging service. The message carries only the action and the
        // event key as data.
        RemoteMessagingService messaging = Robolectric.setupService(RemoteMessagingService.class);
        messaging.onMessageReceived(new RemoteMessage.Builder("race@fcm")
                .addData("_action", action).addData("eventKey", EVENT).build());
    }

    private DocumentSnapshot participant(String uid) {
        return event().collection("participants").document(uid).get().getResult();
    }

    /** Rita signed in, with the location permission and GPS on. */
    private String signedInWithGps() {
        // In these tests the signed-in uid also serves as the participant document id.
        String uid = FirebaseAuth.getInstance().signInLocally("Rita", "rita@example.org").getUid();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return uid;
    }

    private List<String> checkpointPasses() {
        List<String> passes = new ArrayList<>();
        for (DocumentSnapshot t : event().collection("tracks").get().getResult().getDocuments()) {
            // A pass is a tracks document whose t field is checkpoint; its comments field holds
            // the checkpoint id.
            if ("checkpoint".equals(t.getString("t"))) passes.add(t.getString("comments"));
        }
        return passes;
    }

    @Test
    public void pushStartsTracingThroughCheckpointsToFinishAndPushStops() {
        String uid = signedInWithGps();
        // The checkpoints at 46.0, 46.01 and 46.02 are about 1.1 km apart. By the scale given at
        // at(), fixes 0.0001 degrees (about 11 m) from one are inside its fence, and fixes 0.001
        // degrees (about 110 m) away are outside.
        String cp1 = checkpoint("checkpoint", 46.0, 1L);
        String cp2 = checkpoint("checkpoint", 46.01, 2L);
        String finish = checkpoint("finish", 46.02, 3L);
        RaceService.create().registerParty(EVENT, new Racer(), uid, null);
        idle();

        push("start_trace");
        // Robolectric records started services without running them. The test therefore takes the
        // recorded intent and builds TraceService from it.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TraceService.class.getName(), start.getComponent().getClassName());
        ServiceController<TraceService> trace = Robolectric.buildService(TraceService.class, start)
                .create().startCommand(0, 1);
        idle();
        assertEquals(Boolean.TRUE, participant(uid).get("gpsOn"));

        // the organiser starts the racer
        Racer racer = participant(uid).toObject(Racer.class);
        racer.key(uid);
        new RaceRepository(EVENT).startParticipants(Collections.singletonList(racer), null);
        idle();

        at(46.0099);                 // the second fence does not count before the first
        assertTrue(checkpointPasses().isEmpty());
        // About 110 m south of the first checkpoint, outside its fence, so the next fix counts as
        // an entry.
        at(45.999);
        at(46.0001);                 // into the first fence
        assertEquals(Collections.singletonList(cp1), checkpointPasses());
        at(46.001);                  // out of the first fence
        at(46.0099);                 // into the second
        // Only the prefix of sequenceActive is checked.
        assertTrue(participant(uid).getString("sequenceActive").startsWith("START_o_998_o_"));
        at(46.011);
        // The distances to the finish from here are about 11, 5.6 and 2.2 m, then 11, 22 and 1.1
        // m, then 11, 22 and 33 m. The closer 1.1 m fix breaks the first run of rises, so only the
        // three rises after it finish the race.
        at(46.0199);                 // into the finish fence
        at(46.01995);
        at(46.01998);                // closest yet
        at(46.0199);
        at(46.0198);                 // moving away twice, then back closer: not finished
        at(46.01999);
        assertNull(participant(uid).get("finishTime"));
        at(46.0201);
        at(46.0202);
        at(46.0203);                 // the third rise in a row: finished

        List<String> passes = checkpointPasses();
        // Both lists are sorted, so the order in which tracks are returned does not matter.
        // Equality then shows that each of the three checkpoints, finish included, was passed
        // exactly once.
        Collections.sort(passes);
        List<String> route = new ArrayList<>(List.of(cp1, cp2, finish));
        Collections.sort(route);
        assertEquals(route, passes);
        DocumentSnapshot done = participant(uid);
        assertEquals(Racer.STAGE_FINISHED, done.getString("stage"));
        assertTrue(done.getString("sequenceActive").startsWith("FINISH_o_"));
        assertNotNull(event().collection("results").document(uid).get().getResult().get("time"));
        // After the finish the service has stopped itself, before any stop push arrives.
        assertTrue(shadowOf(trace.get()).isStoppedBySelf());

        push("stop_trace");
        assertEquals(TraceService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** Tracking stopped during the virtual countdown: the start does not fire afterwards. */
    @Test
    public void virtualStartDoesNotFireAfterTrackingStopped() throws InterruptedException {
        // Signed in, but without the location permission or GPS set up. The service is started
        // directly with a virtual-start intent instead of a push.
        String uid = FirebaseAuth.getInstance().signInLocally("Rita", "rita@example.org").getUid();
        RaceService.create().registerParty(EVENT, new Racer(), uid, null);
        idle();
        Racer racer = participant(uid).toObject(Racer.class);
        racer.key(uid);
        Intent start = new Intent(app, TraceService.class)
                .putExtra(Utils.prefixWithPackage("EVENT_KEY"), EVENT)
                .putExtra(Utils.prefixWithPackage("virtual"), true)
                .putExtra(Utils.prefixWithPackage("participant"), racer);
        Robolectric.buildService(TraceService.class, start).create().startCommand(0, 1).destroy();

        // Waits 16 s of real time rather than advancing the looper clock, then runs whatever was
        // posted to the main looper.
        Thread.sleep(16_000);
        idle();
        assertNull(participant(uid).get("startTime"));
    }

    /** The organiser clears the start and starts again: tracking begins again at the first checkpoint. */
    @Test
    public void restartedRaceIsTrackedFromTheFirstCheckpointAgain() {
        String uid = signedInWithGps();
        String cp1 = checkpoint("checkpoint", 46.0, 1L);
        checkpoint("checkpoint", 46.01, 2L);
        checkpoint("finish", 46.02, 3L);
        RaceService.create().registerParty(EVENT, new Racer(), uid, null);
        idle();
        // Started directly with only the event key, without a push or a virtual start.
        Robolectric.buildService(TraceService.class, new Intent(app, TraceService.class)
                .putExtra(Utils.prefixWithPackage("EVENT_KEY"), EVENT)).create().startCommand(0, 1);
        idle();
        RaceRepository race = new RaceRepository(EVENT);
        Racer racer = participant(uid).toObject(Racer.class);
        racer.key(uid);
        race.startParticipants(Collections.singletonList(racer), null);
        idle();
        at(46.0001);
        at(46.001);                  // through the first fence

        // Clearing startTime is the organiser's reset; the same racer is then started again.
        event().collection("participants").document(uid).update("startTime", null);
        idle();
        race.startParticipants(Collections.singletonList(racer), null);
        idle();
        // Goes outside and back inside the first fence, so the second pass is again cp1. As both
        // entries are equal, the order in which tracks are read does not matter.
        at(45.999);
        at(46.0001);                 // into the first fence again
        assertEquals(List.of(cp1, cp1), checkpointPasses());
    }
}
