/*
 * Robolectric tests of the racer's race-day screen for a time-trial event written to Firestore.
 * Before each test, a racer is signed in, GPS is enabled and a two-checkpoint route is seeded.
 * Each test then writes the event and the registration through timeTrial and opens RacerActivity
 * with the intent the details screen would send. Assertions read the status message, the main
 * action button, the map markers obtained through getMapAsync, the services the application
 * started or stopped, and the participant document. Steps that change data or views are followed
 * by idle, so queued main-looper work runs before the next check.
 */
package org.quavedex.touch2race.event.racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavedex.touch2race.core.CalendarUtils;
import org.quavedex.touch2race.core.RaceService;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.event.details.EventDetailsActivity;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.model.types.RoleTypes;
import org.quavedex.touch2race.service.TraceService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.racetime.R;

/** A registered racer's race day, opened with the intent the details screen sends. */
@RunWith(RobolectricTestRunner.class)
public class RacerActivityTest {
    /**
     * Document id of the event that every test writes and every intent points at.
     */
    private static final String EVENT = "tt1";
    /**
     * Milliseconds in one day. timeTrial multiplies day offsets by it as a long, so an offset of
     * -1 puts validFrom 86,400,000 ms before now with no int overflow.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Set from the locally signed-in user before each test. It is also the participant document id
     * that participantField reads.
     */
    private String uid;
    /**
     * Kept by timeTrial so tests can compute the expected opening time from the same instant the
     * event was written with.
     */
    private Date validFrom;
    /**
     * Generated id of the finish checkpoint, kept so the first test can delete it later.
     */
    private String finish;

    /**
     * Runs the tasks queued on the main looper, so pending listener callbacks and view updates
     * have happened before an assertion reads them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DocumentReference event() {
        return db.collection("events").document(EVENT);
    }

    /**
     * Runs before every test. The two checkpoints written here are the two map markers the tests
     * count.
     */
    @Before
    public void signedInRacerAndRoute() {
        uid = FirebaseAuth.getInstance().signInLocally("Rita", "rita@example.org").getUid();
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        checkpoint("checkpoint", 46.0, 1L);
        finish = checkpoint("finish", 46.02, 2L);
    }

    /**
     * Adds a checkpoint with a fixed longitude and radius 30 under the default route and returns
     * its generated id. getResult is read straight after add, so the task is expected to be
     * complete already.
     */
    private String checkpoint(String type, double lat, long seq) {
        Map<String, Object> cp = new HashMap<>();
        cp.put("type", type);
        cp.put("location", new GeoPoint(lat, 14.0));
        cp.put("radius", 30L);
        cp.put("sequenceNum", seq);
        return event().collection("routes").document("_default").collection("checkpoints").add(cp).getResult().getId();
    }

    /** A virtual GPS time trial valid from/through the given day offsets; a registered racer. */
    private void timeTrial(int fromDay, int thruDay, Long slot) {
        long now = System.currentTimeMillis();
        Map<String, Object> e = new HashMap<>();
        e.put("title", "Hill climb");
        e.put("eventType", "TIME_TRIAL");
        e.put("enableGpsHelper", true);
        e.put("enableVirtual", true);
        // A null slot makes an unslotted trial; any slot number turns slotting on and is stored on
        // the racer below.
        e.put("enableSlotted", slot != null);
        validFrom = new Date(now + fromDay * DAY);
        e.put("validFrom", new Timestamp(validFrom));
        e.put("validThru", new Timestamp(new Date(now + thruDay * DAY)));
        // set replaces any earlier event document with this map.
        event().set(e);
        Racer racer = new Racer();
        racer.setName("Rita");
        racer.setSlotNum(slot);
        // Registers the racer under the signed-in uid; idle then lets the registration writes
        // settle before a screen opens.
        RaceService.create().registerParty(EVENT, racer, uid, null);
        idle();
    }

    /**
     * Carries the same two extras, the event key and the participant role, that the details screen
     * puts on its race intent, with keys prefixed by Utils.prefixWithPackage.
     */
    private Intent raceDay() {
        return new Intent(app, RacerActivity.class)
                .putExtra(Utils.prefixWithPackage("EVENT_KEY"), EVENT)
                .putExtra(Utils.prefixWithPackage("USER_ROLE"), RoleTypes.PARTICIPANT);
    }

    /**
     * setup runs the whole start-up lifecycle, and idle then lets the event and participant loads
     * reach the screen.
     */
    private RacerActivity open() {
        RacerActivity activity = Robolectric.buildActivity(RacerActivity.class, raceDay()).setup().get();
        idle();
        return activity;
    }

    private static String message(RacerActivity activity) {
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }

    /**
     * Reads one field of the racer's participant document. A field never written comes back as
     * null, which the refused-start test relies on.
     */
    private Object participantField(String field) {
        return event().collection("participants").document(uid).get().getResult().get(field);
    }

    /**
     * Walks the whole flow. The race menu starts RacerActivity and the map shows both checkpoints.
     * Deleting the finish removes its marker. The main action confirms the racer and starts
     * TraceService. Once a start time appears, the same button clears the confirmation and stops
     * the service.
     */
    @Test
    public void racerSeesCheckpointsConfirmsStartsTracingAndStops() {
        timeTrial(-1, 1, null);
        Intent details = new Intent(app, EventDetailsActivity.class)
                .putExtra(Utils.prefixWithPackage("EVENT_KEY"), EVENT)
                .putExtra(Utils.prefixWithPackage("USER_ROLE"), RoleTypes.PARTICIPANT);
        EventDetailsActivity screen = Robolectric.buildActivity(EventDetailsActivity.class, details).setup().get();
        idle();
        // The started intent is reused below instead of raceDay(), so the handoff from the details
        // screen is itself under test.
        shadowOf(screen).clickMenuItem(R.id.menu_race);
        Intent raceDay = shadowOf(screen).getNextStartedActivity();
        assertEquals(RacerActivity.class.getName(), raceDay.getComponent().getClassName());
        RacerActivity activity = Robolectric.buildActivity(RacerActivity.class, raceDay).setup().get();
        idle();

        // getMapAsync hands the map to a callback; collecting it into a list and idling lets the
        // test read markers after the callback ran.
        List<GoogleMap> maps = new ArrayList<>();
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(maps::add);
        idle();
        List<String> titles = new ArrayList<>();
        for (Marker m : maps.get(0).getMarkers()) titles.add(m.getTitle());
        assertEquals(2, titles.size());
        assertTrue(titles.contains(activity.getString(R.string.event_details_map__checkpoint)));
        assertEquals(activity.getString(R.string.racer__msg_confirm), message(activity));
        // the organiser deletes the finish: the checkpoint stays on the map
        event().collection("routes").document("_default").collection("checkpoints").document(finish).delete();
        idle();
        // One marker is left, titled as the remaining checkpoint, so the map follows deletions
        // rather than only adding markers.
        assertEquals(1, maps.get(0).getMarkers().size());
        assertEquals(activity.getString(R.string.event_details_map__checkpoint), maps.get(0).getMarkers().get(0).getTitle());

        // The window is open, from yesterday through tomorrow with no slot, so the main action
        // confirms and starts tracing.
        activity.findViewById(R.id.mainAction).performClick();
        idle();
        Intent trace = shadowOf(app).getNextStartedService();
        assertEquals(TraceService.class.getName(), trace.getComponent().getClassName());
        assertEquals(EVENT, trace.getStringExtra(Utils.prefixWithPackage("EVENT_KEY")));
        // The virtual extra mirrors enableVirtual set to true in timeTrial.
        assertTrue(trace.getBooleanExtra(Utils.prefixWithPackage("virtual"), false));
        Racer sent = trace.getParcelableExtra(Utils.prefixWithPackage("participant"));
        assertEquals(uid, sent.key());
        assertEquals(Boolean.TRUE, participantField("confirmed"));

        // the service's start (RaceRepository.startParticipants) gives a start time: the button stops
        event().collection("participants").document(uid).update("startTime", Timestamp.now());
        idle();
        // With a start time present, the same click acts as stop: confirmed becomes false and
        // TraceService is stopped.
        activity.findViewById(R.id.mainAction).performClick();
        idle();
        assertEquals(Boolean.FALSE, participantField("confirmed"));
        assertEquals(TraceService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** The racer's slot narrows the window to that slot on validFrom's day: yesterday is closed. */
    @Test
    public void slotOfAnOpenTimeTrialClosesTheStartAndStartIsRefused() {
        // Slot 40 on validFrom's day, which is yesterday, so the slot's window has passed even
        // though the event runs until tomorrow.
        timeTrial(-1, 1, 40L);
        RacerActivity activity = open();

        assertEquals(activity.getString(R.string.racer__msg_start_closed), message(activity));
        assertFalse(activity.findViewById(R.id.mainAction).isEnabled());
        activity.findViewById(R.id.mainAction).performClick();
        idle();
        // A refusal dialog shows and no service is started. confirmed is never written, so
        // participantField returns null rather than false.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(participantField("confirmed"));
    }

    /** A slot on a later day keeps its day when the racer's record changes. */
    @Test
    public void slotOnALaterDayStaysPutWhenTheRecordChanges() {
        // The slot number lies past validFrom's day. The expected opening below is derived with
        // the same CalendarUtils.slotToCalendar(validFrom, slot) call.
        timeTrial(-1, 1, 2 * 96 + 40L);
        RacerActivity activity = open();
        // Updating an unrelated field re-delivers the participant record; the message must still
        // name the same slot opening afterwards.
        event().collection("participants").document(uid).update("bib", 7L);
        idle();

        // Short date and short time in the default locale, the same format the message is expected
        // to use.
        String opens = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(CalendarUtils.slotToCalendar(validFrom, 2 * 96 + 40).getTime());
        assertEquals(activity.getString(R.string.racer__msg_too_early, opens), message(activity));
    }

    /**
     * An unslotted trial that starts tomorrow. The message names the start of validFrom's day
     * rather than the exact validFrom instant. Unlike the closed-slot case, the button stays
     * enabled.
     */
    @Test
    public void timeTrialNotYetValidIsTooEarly() {
        timeTrial(1, 2, null);
        RacerActivity activity = open();

        Calendar from = Calendar.getInstance();
        from.setTime(validFrom);
        String opens = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(CalendarUtils.startOfDay(from).getTime());
        assertEquals(activity.getString(R.string.racer__msg_too_early, opens), message(activity));
        assertTrue(activity.findViewById(R.id.mainAction).isEnabled());
    }

    /** Leaving the screen and coming back keeps one marker per checkpoint. */
    @Test
    public void checkpointsAreNotRepeatedWhenTheScreenComesBack() {
        timeTrial(-1, 1, null);
        // The controller is kept so the same activity instance can be paused, stopped, started and
        // resumed.
        ActivityController<RacerActivity> screen = Robolectric.buildActivity(RacerActivity.class, raceDay()).setup();
        idle();
        screen.pause().stop();
        idle();
        // Coming back re-runs start and resume. The marker count below guards against checkpoints
        // being added to the map a second time.
        screen.start().resume();
        idle();

        List<GoogleMap> maps = new ArrayList<>();
        ((MapFragment) screen.get().getFragmentManager().findFragmentById(R.id.mapView)).getMapAsync(maps::add);
        idle();
        assertEquals(2, maps.get(0).getMarkers().size());
    }
}
