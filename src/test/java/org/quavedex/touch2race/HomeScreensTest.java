/*
 * Drives the events home screen end to end under Robolectric, through the FirebaseAuth and
 * Firestore instances the app itself uses. Each test seeds documents with event() or role(),
 * starts EventsActivity through start() with an optional link, then taps views, menu items and
 * dialog buttons as a user would. Nearly every step queues work on the main looper, so each action
 * is followed by idle(), or by await(), which idles before it reads a task. Results are checked on
 * the laid-out views, on the intent of the next started activity, or on documents read back from
 * Firestore.
 */
package org.quavedex.touch2race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.auth.SignInActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.event.details.EventDetailsActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.racetime.R;

@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {
    /**
     * One day in milliseconds, 86,400,000. Because it is a long, products such as -400 * DAY
     * (about -34.5 billion) stay exact instead of overflowing int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    // Public events from today; a row opens the event.
    @Test
    public void launcherListsPublicEventsFromTodayAndRowOpensEvent() {
        // Each of e2 and e3 misses one of e1's conditions: e2 started about 400 days ago, and e3
        // is not public. So only e1 passes both the from-today and the public filter.
        event("e1", "Spring Race", DAY, true, null);
        event("e2", "Last Year", -400 * DAY, true, null);
        event("e3", "Private Run", DAY, false, null);
        EventsActivity activity = start(null).get();
        assertEquals(List.of("Spring Race"), titles(activity, R.id.eventsList));
        // With at least one row listed, the empty-state text is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.emptyText).getVisibility());

        // list() measures and lays out the RecyclerView first; without that pass it has no child
        // rows to click.
        list(activity, R.id.eventsList).getChildAt(0).performClick();
        idle();
        // A row click opens the event with no role extra, hence the null.
        assertOpensEvent(activity, "e1", null);
    }

    // From-date choice: the picked day (from its start) replaces today.
    @Test
    public void fromDatePickedInMenuListsEventsFromThatDay() {
        // The only event started exactly seven days ago at the current time of day, so it lies
        // before today and the list starts out empty.
        event("e2", "Last Week", -7 * DAY, true, null);
        EventsActivity activity = start(null).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyText).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menu_set_from_date);
        idle();
        // dialog() fails the test if no fragment is tagged datePicker, so reaching the cast proves
        // the menu item opened the picker.
        DatePickerDialog picker = (DatePickerDialog) dialog(activity, "datePicker");
        // The date seven days back from now. The picker carries no time of day, so the event, set
        // at this same time of day that day, is listed only because the list starts at the
        // beginning of the picked day.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -7);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("Last Week"), titles(activity, R.id.eventsList));
        assertEquals(View.GONE, activity.findViewById(R.id.emptyText).getVisibility());
    }

    // Sign in and out from the drawer.
    @Test
    public void drawerSignsInSavesUserShowsHeaderAndSignsOut() {
        // Keeps the controller so the activity can be paused and resumed later in the test.
        ActivityController<EventsActivity> controller = start(null);
        EventsActivity activity = controller.get();
        View header = nav(activity).getHeaderView(0);
        // While signed out, the drawer header is hidden.
        assertEquals(View.GONE, header.getVisibility());

        // The login item starts the sign-in form for a result; signIn() fills that form and hands
        // RESULT_OK back to the activity.
        drawer(activity, R.id.menu_login);
        signIn(activity, "Ann Racer", "ann@example.com");
        // The header is checked only after a pause, a resume and an idle have run.
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("Ann Racer", text(header, R.id.nav_header_name));
        assertEquals("ann@example.com", text(header, R.id.nav_header_email));
        // The user document is keyed by the signed-in uid and holds the name and email given on
        // the form.
        DocumentSnapshot user = await(FirebaseFirestore.getInstance().collection("users")
                .document(FirebaseAuth.getInstance().getUid()).get());
        assertEquals("ann@example.com", user.getString("email"));
        assertEquals("Ann Racer", user.getString("name"));
        // Once signed in, the same menu item carries the logout title.
        assertEquals(activity.getString(R.string.menu_logout),
                nav(activity).getMenu().findItem(R.id.menu_login).getTitle().toString());

        // Choosing that item again signs the user out and hides the header.
        drawer(activity, R.id.menu_login);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.GONE, header.getVisibility());
    }

    // Title check: signed out the button asks for sign-in; signed in a blank title is refused.
    @Test
    public void createEventAsksToSignInAndRefusesEmptyTitle() {
        EventsActivity activity = start(null).get();
        // While signed out, the create button shows the sign-in request instead of the dialog.
        activity.findViewById(R.id.create_event).performClick();
        idle();
        assertTrue(shows(activity, R.string.msg_force_login));

        // Signs in directly, without the form, before the second tap.
        FirebaseAuth.getInstance().signInLocally("Ann", "ann@example.com");
        activity.findViewById(R.id.create_event).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) dialog(activity, "CreateEventDialog");
        // The neutral button submits; the title is left blank, so the title-required message
        // appears.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(shows(activity, R.string.msg_event_title_required));
        // The refused submit wrote nothing: the events collection is still empty.
        assertTrue(await(FirebaseFirestore.getInstance().collection("events").get()).isEmpty());
    }

    // A created event is written with its owner role and thresholds, and is listed.
    @Test
    public void createdEventIsWrittenWithOwnerRoleAndListed() {
        FirebaseAuth.getInstance().signInLocally("Ann", "ann@example.com");
        String uid = FirebaseAuth.getInstance().getUid();
        EventsActivity activity = start(null).get();
        activity.findViewById(R.id.create_event).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) dialog(activity, "CreateEventDialog");
        ((EditText) dialog.findViewById(R.id.eventTitleCtrl)).setText("Club Time Trial");
        // Taps the availability control once before saving; the test does not check the value it
        // ends on.
        dialog.findViewById(R.id.eventAvailabilityCtrl).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();

        QuerySnapshot events = await(FirebaseFirestore.getInstance().collection("events").get());
        // Exactly one event document was written.
        assertEquals(1, events.size());
        DocumentSnapshot event = events.getDocuments().get(0);
        assertEquals("Club Time Trial", event.getString("title"));
        assertEquals(uid, event.getString("createdBy"));
        // The document also stores its own Firestore id in its id field.
        assertEquals(event.getId(), event.getString("id"));
        // The creator gets an OWNER role document, keyed by uid, in the event's roles
        // subcollection.
        DocumentSnapshot role = await(event.getReference().collection("roles").document(uid).get());
        assertEquals("OWNER", role.getString("role"));
        // A billing/thresholds document is created along with the event.
        assertTrue(await(event.getReference().collection("billing").document("thresholds").get()).exists());
        assertEquals(List.of("Club Time Trial"), titles(activity, R.id.eventsList));
    }

    // My events are those where the user has a role.
    @Test
    public void myEventsListsTheEventsWhereTheUserHasARole() {
        FirebaseAuth.getInstance().signInLocally("Ann", "ann@example.com");
        String uid = FirebaseAuth.getInstance().getUid();
        // e1 is private but carries the user's role, while e2 is public with no role. Only e1 is
        // expected, which shows that this list goes by role and not by visibility.
        event("e1", "Team Race", DAY, false, null);
        event("e2", "Other Race", DAY, true, null);
        role("e1", uid, "RACETEAM");
        EventsActivity activity = start(null).get();
        drawer(activity, R.id.menu_show_mine);
        // My events appear in the recyclerView list, not in eventsList.
        assertEquals(List.of("Team Race"), titles(activity, R.id.recyclerView));
    }

    // The map asks for location; granted, it marks public events and follows the user.
    @Test
    public void mapMarksPublicEventsAndFollowsLocation() {
        // Grants fine location before the activity starts, so the map needs no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only e1 has a location; e2 is written with no location field and must get no marker.
        event("e1", "Lake Run", DAY, true, new GeoPoint(46.5, 6.6));
        event("e2", "No Place", DAY, true, null);
        EventsActivity activity = start(null).get();
        drawer(activity, R.id.menu_show_map);
        // map() waits for getMapAsync and returns the map that the callback received.
        GoogleMap map = map(activity);
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals(46.5, marker.getPosition().latitude, 1e-9);
        // With the permission granted, the my-location layer is on.
        assertTrue(map.isMyLocationEnabled());

        // A fix at latitude 47.0 and longitude 8.0, stamped with the current time.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.0);
        here.setLongitude(8.0);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = activity.getSystemService(LocationManager.class);
        // Feeds the fix through the shadow LocationManager as a GPS update.
        shadowOf(lm).simulateLocation(here);
        idle();
        // The camera has moved onto the new fix.
        assertEquals(47.0, map.getCameraPosition().target.latitude, 1e-9);
    }

    // The map, location denied: the rationale message with a way to the settings.
    @Test
    public void mapDeniedShowsRationale() {
        // Makes the system report that a rationale should be shown for fine location.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        EventsActivity activity = start(null).get();
        drawer(activity, R.id.menu_show_map);
        // Delivers the denial straight to the activity's result callback, with no permission
        // dialog involved.
        activity.onRequestPermissionsResult(302, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(shows(activity, R.string.msg_location_permission_rationale));
    }

    // A link to an event opens it.
    @Test
    public void deepLinkOpensTheEvent() {
        event("e1", "Spring Race", DAY, true, null);
        // start() turns the link into an ACTION_VIEW intent with the link as its data.
        EventsActivity activity = start("https://events.site.example/event/e1").get();
        assertOpensEvent(activity, "e1", null);
    }

    // A link to join: a signed-in user with no role joins the team.
    @Test
    public void joinLinkMakesTheUserATeamMember() {
        FirebaseAuth.getInstance().signInLocally("Ann", "ann@example.com");
        event("e1", "Spring Race", DAY, true, null);
        // The join form of the link: the event path followed by /join.
        EventsActivity activity = start("https://events.site.example/event/e1/join").get();
        // The user had no role, so joining writes RACETEAM as their role.
        assertEquals("RACETEAM", roleOf("e1"));
        // The opened event then carries the new role in its USER_ROLE extra.
        assertOpensEvent(activity, "e1", "RACETEAM");
        // A welcome toast follows a successful join.
        assertEquals(activity.getString(R.string.msg_welcome_onboard), ShadowToast.getTextOfLatestToast());
    }

    // Join branches: signed out asks to sign in first, then joins.
    @Test
    public void joinLinkSignedOutSignsInThenJoins() {
        // Nobody is signed in at start, so the activity first asks for sign-in for a result, and
        // signIn() answers that request.
        event("e1", "Spring Race", DAY, true, null);
        EventsActivity activity = start("https://events.site.example/event/e1/join").get();
        signIn(activity, "Bob", "bob@example.com");
        // After sign-in, the pending join goes on and records the team role.
        assertEquals("RACETEAM", roleOf("e1"));
    }

    // Join branches: an owner is refused; a participant confirms before becoming team.
    @Test
    public void joinLinkRefusesOwnerAndAsksParticipant() {
        FirebaseAuth.getInstance().signInLocally("Ann", "ann@example.com");
        String uid = FirebaseAuth.getInstance().getUid();
        event("e1", "Spring Race", DAY, true, null);
        // The user already owns the event, so the join is refused and the OWNER role stays as it
        // was.
        role("e1", uid, "OWNER");
        EventsActivity owner = start("https://events.site.example/event/e1/join").get();
        assertTrue(shows(owner, R.string.msg_registration_impossible_owner));
        assertEquals("OWNER", roleOf("e1"));

        // role() replaces the existing document, turning the user into a participant; a fresh
        // activity then opens the same link.
        role("e1", uid, "PARTICIPANT");
        EventsActivity participant = start("https://events.site.example/event/e1/join").get();
        assertTrue(shows(participant, R.string.msg_override_participant));
        // The confirmation changes nothing until it is accepted.
        assertEquals("PARTICIPANT", roleOf("e1"));
        // Taps the shown text view labelled with the invite-staff action; find() returns null when
        // no such view is visible, and the click then throws.
        find(participant.getWindow().getDecorView(),
                participant.getString(R.string.event_details__invite_staff_action)).performClick();
        idle();
        assertEquals("RACETEAM", roleOf("e1"));
    }

    // A link that reaches the running screen through onNewIntent opens its event.
    @Test
    public void deepLinkToTheRunningScreenOpensTheEvent() {
        event("e1", "Spring Race", DAY, true, null);
        // Started without a link, so the link arrives only later through onNewIntent.
        ActivityController<EventsActivity> controller = start(null);
        // newIntent delivers the VIEW intent to the activity that is already running.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://events.site.example/event/e1")));
        idle();
        assertOpensEvent(controller.get(), "e1", null);
    }

    // After a pause the map follows the events again, down to the last one removed.
    @Test
    public void mapFollowsEventsAfterAPauseUntilTheLastIsRemoved() {
        event("e1", "Lake Run", DAY, true, new GeoPoint(46.5, 6.6));
        ActivityController<EventsActivity> controller = start(null);
        drawer(controller.get(), R.id.menu_show_map);
        GoogleMap map = map(controller.get());
        // The pause and resume come before e2 exists, so its marker proves the map listens again
        // after resuming.
        controller.pause().resume();
        idle();
        event("e2", "Hill Run", DAY, true, new GeoPoint(46.6, 6.7));
        assertEquals(2, map.getMarkers().size());
        // Deletes both events; the marker count must reach zero, the last removal included.
        await(FirebaseFirestore.getInstance().collection("events").document("e1").delete());
        await(FirebaseFirestore.getInstance().collection("events").document("e2").delete());
        assertEquals(0, map.getMarkers().size());
    }

    // A screen without a progress bar still opens the editor after the role lookup.
    @Test
    public void editorOpensFromAScreenWithoutAProgressBar() {
        FirebaseAuth.getInstance().signInLocally("Ann", "ann@example.com");
        EventsActivity activity = start(null).get();
        // Added by tag alone with no container, so the fragment has no view and therefore no
        // progress bar.
        EventEditFragment plain = new EventEditFragment();
        activity.getSupportFragmentManager().beginTransaction().add(plain, "plain").commitNow();
        // Only the key is set; e1 has no role document, so the editor opens with no role.
        org.quavedex.touch2race.model.Event event = new org.quavedex.touch2race.model.Event();
        event.key("e1");
        plain.openEventEditor(event);
        idle();
        assertOpensEvent(activity, "e1", null);
    }

    // Routing to an event that no longer exists lands on the events screen.
    @Test
    public void routingToAMissingEventOpensTheEventsScreen() {
        // An explicit intent naming an event key whose document was never written.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventsActivity.class)
                .putExtra(Utils.prefixWithPackage("EVENT_KEY"), "gone");
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class, intent).setup().get();
        // routeToEvent is called by hand on the started activity.
        activity.routeToEvent();
        idle();
        // The next started activity is EventsActivity again, not the details screen.
        assertEquals(EventsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // An event without a start time is listed after the dated ones.
    @Test
    public void myEventsListsAnEventWithoutStartTimeLast() {
        FirebaseAuth.getInstance().signInLocally("Ann", "ann@example.com");
        String uid = FirebaseAuth.getInstance().getUid();
        // Written without event(), so the document has only a title: no startAt and no isPublic.
        await(FirebaseFirestore.getInstance().collection("events").document("e1").set(Map.of("title", "Undated Race")));
        event("e2", "Dated Race", DAY, false, null);
        role("e1", uid, "OWNER");
        role("e2", uid, "OWNER");
        EventsActivity activity = start(null).get();
        drawer(activity, R.id.menu_show_mine);
        // The dated event is listed first and the undated one after it.
        assertEquals(List.of("Dated Race", "Undated Race"), titles(activity, R.id.recyclerView));
    }

    // The list of an earlier from-date stops listening and stays stopped.
    @Test
    public void aNewFromDateLeavesTheOldListStopped() {
        ActivityController<EventsActivity> controller = start(null);
        // Keeps the adapter in place before the date changes; the old list's listening is checked
        // on it at the end.
        com.firebase.ui.firestore.FirestoreRecyclerAdapter<?, ?> old =
                (com.firebase.ui.firestore.FirestoreRecyclerAdapter<?, ?>) list(controller.get(), R.id.eventsList).getAdapter();
        ((GlobalEventsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.events_frame))
                .onDateSelected(Calendar.getInstance());
        // A full stop and start cycle gives the old adapter a chance to start listening again if
        // it were still bound to the lifecycle.
        controller.pause().stop().start().resume();
        idle();
        // The old adapter's snapshots are not listening after the cycle.
        assertFalse(old.getSnapshots().isListening(old));
    }

    // The new-event dialog survives a rotation, and takes the time picked after it.
    @Test
    public void createEventDialogSurvivesRotationAndTakesTheTimePickedThen() {
        FirebaseAuth.getInstance().signInLocally("Ann", "ann@example.com");
        ActivityController<EventsActivity> controller = start(null);
        controller.get().findViewById(R.id.create_event).performClick();
        idle();
        // Opens the start-time picker from inside the new-event dialog, then recreates the
        // activity with both open.
        dialog(controller.get(), "CreateEventDialog").findViewById(R.id.startTime).performClick();
        idle();
        controller.recreate();
        idle();
        // The dialog fragment as restored after the recreation.
        DialogFragment created = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("CreateEventDialog");
        androidx.fragment.app.Fragment picker = controller.get().getSupportFragmentManager().findFragmentByTag("TimeOfDayDialog");
        // The picker may be registered with the activity's fragment manager or with the dialog's
        // child manager, so both are tried.
        if (picker == null) picker = created.getChildFragmentManager().findFragmentByTag("TimeOfDayDialog");
        ((org.quavedex.touch2race.dialog.TimeOfDayDialog) picker).onTimeSet(null, 7, 5);
        // The expected text is today at 07:05 in the context's time format; a 12-hour format gives
        // 7:05 AM.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 7);
        time.set(Calendar.MINUTE, 5);
        // The restored dialog's startTime view shows that text, so the pick reached the dialog
        // recreated after the rotation.
        assertEquals(android.text.format.DateFormat.getTimeFormat(controller.get()).format(time.getTime()),
                text(created.getDialog().getWindow().getDecorView(), R.id.startTime));
    }

    // A from-date picker recreated with its screen closes on a pick instead of crashing.
    @Test
    public void fromDatePickerRecreatedWithItsScreenClosesOnAPick() {
        ActivityController<EventsActivity> controller = start(null);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_set_from_date);
        idle();
        // Recreates the activity while the from-date picker is open.
        controller.recreate();
        idle();
        ((DatePickerDialog) dialog(controller.get(), "datePicker")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the pick the datePicker fragment is gone.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("datePicker"));
    }

    // ---- helpers: drive the app as a user would, and read the Firestore stand-in ----

    private static ActivityController<EventsActivity> start(String link) {
        // A non-null link makes the intent ACTION_VIEW with the link as data, the way a link tap
        // arrives; setup() then takes the activity through create, start and resume before the
        // idle.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventsActivity.class);
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        ActivityController<EventsActivity> controller = Robolectric.buildActivity(EventsActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Idles the main looper five times in a row, so chains of callbacks queued while earlier ones
     * run get more than one pass before a test looks at the screen.
     */
    private static void idle() {
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first, then fails the test unless the task succeeded; a task that is still pending
     * after the idle also fails, since isSuccessful is false until it completes.
     */
    private static <T> T await(Task<T> task) {
        idle();
        assertTrue(task.isSuccessful());
        return task.getResult();
    }

    /**
     * Writes an event whose startAt is now plus fromNow; DAY gives a start about 24 hours from
     * now, -7 * DAY one week ago. The location field is written only when a point is given.
     */
    private static void event(String key, String title, long fromNow, boolean isPublic, GeoPoint location) {
        Map<String, Object> data = new HashMap<>();
        data.put("title", title);
        data.put("startAt", new Timestamp(new java.util.Date(System.currentTimeMillis() + fromNow)));
        data.put("isPublic", isPublic);
        if (location != null) data.put("location", location);
        await(FirebaseFirestore.getInstance().collection("events").document(key).set(data));
    }

    /**
     * The role document is keyed by uid and stores the uid again as id. set replaces any earlier
     * document, so a later call changes the role.
     */
    private static void role(String event, String uid, String role) {
        Map<String, Object> data = new HashMap<>();
        data.put("id", uid);
        data.put("role", role);
        await(FirebaseFirestore.getInstance().collection("events").document(event)
                .collection("roles").document(uid).set(data));
    }

    /**
     * Reads the signed-in user's role for the event; the result is null when the document or its
     * role field is missing.
     */
    private static String roleOf(String event) {
        return await(FirebaseFirestore.getInstance().collection("events").document(event)
                .collection("roles").document(FirebaseAuth.getInstance().getUid()).get()).getString("role");
    }

    private static void signIn(Activity activity, String name, String email) {
        // Takes the intent the activity started for a result and runs the sign-in form with it.
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity form = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        List<EditText> fields = new ArrayList<>();
        collect(form.getWindow().getDecorView(), EditText.class, fields);
        // Relies on tree order from collect(): the first EditText takes the name and the second
        // the email.
        fields.get(0).setText(name);
        fields.get(1).setText(email);
        // Taps the button labelled Sign in, which must set RESULT_OK on the form.
        find(form.getWindow().getDecorView(), "Sign in", android.widget.Button.class).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // Hands that OK back to the waiting activity, with the original request intent and no
        // data.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, null);
        idle();
    }

    private static NavigationView nav(Activity activity) {
        return activity.findViewById(R.id.drawer_view);
    }

    private static void drawer(Activity activity, int item) {
        // Runs the item's action as a tap would, without opening the drawer.
        nav(activity).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    private static GoogleMap map(Activity activity) {
        // A one-element array lets the lambda store the map; the method returns null if the
        // callback has not run by the end of the idle.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static android.app.Dialog dialog(EventsActivity activity, String tag) {
        // Fails with the tag as message when no fragment has that tag.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return fragment.getDialog();
    }

    private static void assertOpensEvent(Activity activity, String key, String role) {
        // Reads the next started activity, which must be the details screen opened for editing
        // with the given key.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, opened.getAction());
        assertEquals(key, opened.getStringExtra(Utils.prefixWithPackage("EVENT_KEY")));
        // A null role means the intent has no role extra at all.
        assertEquals(role, opened.getStringExtra(Utils.prefixWithPackage("USER_ROLE")));
    }

    private static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // Measures and lays the list out at 1080 by 1920, so the RecyclerView creates rows for
        // what fits on the screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> titles(Activity activity, int id) {
        RecyclerView list = list(activity, id);
        List<String> titles = new ArrayList<>();
        // Collects the title of each row that exists after layout, in child order.
        for (int i = 0; i < list.getChildCount(); i++) titles.add(text(list.getChildAt(i), R.id.title));
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity activity, int string) {
        // True only if some shown text view on the screen holds exactly the given string.
        return find(activity.getWindow().getDecorView(), activity.getString(string)) != null;
    }

    private static View find(View root, String text) {
        return find(root, text, TextView.class);
    }

    private static View find(View root, String text, Class<? extends TextView> type) {
        List<TextView> views = new ArrayList<>();
        collect(root, type, views);
        // Returns the first shown view, in tree order, whose text equals the given string exactly;
        // hidden views and partial matches are skipped.
        for (TextView v : views) if (v.isShown() && text.contentEquals(v.getText())) return v;
        return null;
    }

    private static <T extends View> void collect(View view, Class<? extends T> type, List<T> into) {
        // Walks the tree depth first, adding each view before its children, so the list follows
        // the views' on-screen tree order.
        if (type.isInstance(view)) into.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, into);
        }
    }
}
