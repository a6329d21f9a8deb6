/*
 * Drives EventDetailsActivity under Robolectric against Firestore. Each test opens the screen with
 * the intent the events list builds for a row, then acts through the screen's views, menus,
 * dialogs and pager pages. setUp writes one event under the signed-in organiser's id. The read and
 * write helpers idle the main looper, so assertions see the stored documents. Screens that the
 * details screen launches are built from its recorded intents, so chains such as details to fee
 * settings or details to the participant form run in the app's order. Most owner edits are checked
 * after a pause, which is when the assertions expect them stored.
 */
package org.quavedex.touch2race.event.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.racetime.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.QuerySnapshot;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavedex.touch2race.core.Utils;
import org.quavedex.touch2race.dialog.DatePickerDialogFragment;
import org.quavedex.touch2race.model.types.RoleTypes;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/** Jobs 7, 10 and 20: the event details screen as the home screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class EventDetailsTest {
    /**
     * Prefix for intent extra keys: "EVENT_KEY" is sent as "app.racetime.EVENT_KEY".
     */
    static final String P = "app.racetime.";
    FirebaseFirestore db;
    String uid;
    ActivityController<EventDetailsActivity> controller;
    EventDetailsActivity activity;

    @Before
    public void setUp() {
        // The database and auth instances are fetched before each test; uid is the organiser
        // written as createdBy, and later tests build the user's document paths from it.
        db = FirebaseFirestore.getInstance();
        uid = FirebaseAuth.getInstance().signInLocally("Olga Organiser", "olga@example.org").getUid();
        Calendar start = Calendar.getInstance();
        // The start is ten days ahead, so the date test can tell a refused earlier day from an
        // accepted later one.
        start.add(Calendar.DAY_OF_MONTH, 10);
        // countryCode and enableGpsHelper are not edited by any test; several tests check that
        // they survive a save of other fields.
        put("events/E1", "title", "Hill climb", "createdBy", uid, "eventType", "TIME_TRIAL",
                "startAt", new Timestamp(start.getTime()), "isPublic", false, "countryCode", "CH", "enableGpsHelper", true);
    }

    /**
     * Writes the alternating key and value arguments as the whole document at path, replacing any
     * earlier content, then idles so later reads see the write.
     */
    void put(String path, Object... keyValues) {
        db.document(path).set(Utils.toMap(keyValues));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null if the success listener has not run by the end of the idle, so a failed or
     * unfinished read surfaces as a NullPointerException in the caller.
     */
    DocumentSnapshot read(String path) {
        DocumentSnapshot[] out = new DocumentSnapshot[1];
        db.document(path).get().addOnSuccessListener(s -> out[0] = s);
        idle();
        return out[0];
    }

    /**
     * Same pattern as read, for every document of a collection.
     */
    QuerySnapshot query(String path) {
        QuerySnapshot[] out = new QuerySnapshot[1];
        db.collection(path).get().addOnSuccessListener(s -> out[0] = s);
        idle();
        return out[0];
    }

    /** The intent that the events list sends for a row. */
    static Intent detailsIntent(String role) {
        Intent intent = new Intent(Intent.ACTION_EDIT).setClassName("app.racetime", EventDetailsActivity.class.getName())
                .putExtra(P + "EVENT_KEY", "E1");
        // With a null role the USER_ROLE extra is left out entirely rather than sent empty.
        return role == null ? intent : intent.putExtra(P + "USER_ROLE", role);
    }

    void open(String role) {
        // setup takes the activity through create, start and resume; the idle afterwards runs
        // whatever the screen queued on the main looper while starting.
        controller = Robolectric.buildActivity(EventDetailsActivity.class, detailsIntent(role)).setup();
        idle();
        activity = controller.get();
    }

    /**
     * Position 0 matches an EventDetailsFragment and any other position an
     * EventParticipantsFragment. The first match among the manager's fragments is returned, or
     * null when that page was never created.
     */
    Fragment page(int position) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (position == 0 ? f instanceof EventDetailsFragment : f instanceof EventParticipantsFragment) return f;
        }
        return null;
    }

    Intent nextStarted() {
        // Each call consumes the next recorded start, so calls must follow the order in which the
        // screen launched them.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void ownerEditsTheEventAndItIsSavedOnPause() {
        open(RoleTypes.OWNER);
        TextView title = activity.findViewById(R.id.eventTitleCtrl);
        assertEquals("Hill climb", title.getText().toString());
        // The owner gets no registration button.
        assertEquals(View.GONE, activity.findViewById(R.id.registerMe).getVisibility());
        title.setText("Hill climb 2");
        // There is no save button: the changed title is expected in Firestore after the pause,
        // with the untouched fields read back unchanged.
        controller.pause();
        idle();
        assertEquals("Hill climb 2", read("events/E1").getString("title"));
        assertEquals("CH", read("events/E1").getString("countryCode"));
        assertTrue(read("events/E1").getBoolean("enableGpsHelper"));
    }

    @Test
    public void visitorsAndParticipantsSeeTheEventReadOnly() {
        open(RoleTypes.PARTICIPANT);
        // A participant gets no start date control, and that missing view is how the read-only
        // layout is told apart here.
        assertNull(activity.findViewById(R.id.startDate));
        assertEquals("Hill climb", ((TextView) activity.findViewById(R.id.eventTitleCtrl)).getText().toString());
        // Registering from the read-only screen launches the registration information screen.
        activity.findViewById(R.id.registerMe).performClick();
        assertEquals("org.quavedex.touch2race.event.registration.RegInformationActivity",
                nextStarted().getComponent().getClassName());
        // After sign-out, opening with the owner role still gives the read-only layout, so the
        // role extra alone does not unlock editing.
        FirebaseAuth.getInstance().signOut();
        open(RoleTypes.OWNER);
        assertNull(activity.findViewById(R.id.startDate));
    }

    @Test
    public void raceDayOpensTheProgressForTheTeamAndTheRacerScreenForAParticipant() {
        open(RoleTypes.RACETEAM);
        // The same race menu item leads to the progress screen for the team role and, below, to
        // the racer screen for a participant, each with its own extra.
        shadowOf(activity).clickMenuItem(R.id.menu_race);
        Intent progress = nextStarted();
        assertEquals("org.quavedex.touch2race.event.progress.EventProgressActivity", progress.getComponent().getClassName());
        assertEquals("TIME_TRIAL", progress.getStringExtra(P + "EVENT_TYPE"));
        open(RoleTypes.PARTICIPANT);
        shadowOf(activity).clickMenuItem(R.id.menu_race);
        Intent racer = nextStarted();
        assertEquals("org.quavedex.touch2race.event.racer.RacerActivity", racer.getComponent().getClassName());
        assertEquals("E1", racer.getStringExtra(P + "EVENT_KEY"));
    }

    @Test
    public void theTrackingNotificationsIntentStopsTracking() {
        // The stop action rides as an extra on the normal details intent, and the tracking service
        // is expected to be stopped during setup, with no idle needed.
        controller = Robolectric.buildActivity(EventDetailsActivity.class, detailsIntent(RoleTypes.PARTICIPANT)
                .putExtra(P + "_action", "stop_trace")).setup();
        assertEquals("org.quavedex.touch2race.service.TraceService",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theCategoryFilterListsThatCategorysParticipants() {
        // Categories are numbered 0 and 1, and each participant belongs to the other one; p1, in
        // c2, is the only row expected after spinner position 1 is selected.
        put("events/E1/categories/c1", "name", "Men", "sequenceNum", 0);
        put("events/E1/categories/c2", "name", "Women", "sequenceNum", 1);
        put("events/E1/participants/p1", "name", "Ann", "sequenceNum", 0, "categoryId", "c2");
        put("events/E1/participants/p2", "name", "Bob", "sequenceNum", 1, "categoryId", "c1");
        open(RoleTypes.OWNER);
        View page = page(1).requireView();
        ((android.widget.Spinner) page.findViewById(R.id.categorySpinner)).setSelection(1);
        idle();
        RecyclerView list = page.findViewById(R.id.participantsList);
        assertEquals(1, list.getAdapter().getItemCount());
        // measure and layout make the list bind its rows, which findViewHolderForAdapterPosition
        // needs in order to return a holder.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("Ann", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text1)).getText().toString());
    }

    @Test
    public void aDateBeforeTheEventDayIsRefused() {
        open(RoleTypes.OWNER);
        activity.findViewById(R.id.startDate).performClick();
        idle();
        DatePickerDialogFragment picker = (DatePickerDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        Calendar day = Calendar.getInstance();
        // Picks today, earlier than the event day set ten days ahead; the picker's view argument
        // is not used by the test.
        picker.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        controller.pause();
        idle();
        Timestamp saved = read("events/E1").getTimestamp("startAt");
        // 5 * 86400000 ms is five days, so a saved start still later than that shows that the pick
        // of today was refused.
        assertTrue(saved.toDate().after(new java.util.Date(System.currentTimeMillis() + 5 * 86400000L)));
        // Twenty days from today is after the current event day, so this pick should be kept;
        // comparing only the day of year leaves the time of day out of the check.
        day.add(Calendar.DAY_OF_MONTH, 20);
        // The screen is resumed so its date control can be used again after the pause that saved.
        controller.resume();
        activity.findViewById(R.id.startDate).performClick();
        idle();
        picker = (DatePickerDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        picker.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        controller.pause();
        idle();
        Calendar savedDay = Calendar.getInstance();
        savedDay.setTime(read("events/E1").getTimestamp("startAt").toDate());
        assertEquals(day.get(Calendar.DAY_OF_YEAR), savedDay.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void locationIsSetFromAFixAndCleared() {
        // Permission, an enabled GPS provider and a fix at latitude 46.5 are set up before the
        // screen opens; the saved location is read back with that latitude.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5);
        fix.setLongitude(7.25);
        fix.setTime(System.currentTimeMillis());
        ShadowLocationManager locations = shadowOf((LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.simulateLocation(fix);
        open(RoleTypes.OWNER);
        activity.findViewById(R.id.setLocationButton).performClick();
        idle();
        // The map frame becoming visible is the on-screen sign that the fix was taken.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapFrame).getVisibility());
        controller.pause();
        idle();
        assertEquals(46.5, read("events/E1").getGeoPoint("location").getLatitude(), 1e-9);
        controller.resume();
        // Removal happens after resume, and the next pause is expected to write the event with no
        // location field, which reads back as null.
        activity.findViewById(R.id.remove_event_location_button).performClick();
        controller.pause();
        idle();
        assertNull(read("events/E1").get("location"));
    }

    @Test
    public void aPublicEventGetsAnInviteLinkThatATapCopiesAndShares() {
        open(RoleTypes.OWNER);
        ((android.widget.CompoundButton) activity.findViewById(R.id.isPublicCtl)).setChecked(true);
        idle();
        String link = read("events/E1").getString("deepUrl");
        assertTrue(link.contains("E1"));
        // A tap on the link section copies the link to the clipboard and shows a snackbar whose
        // action shares it.
        activity.findViewById(R.id.deepLinkSection).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        View share = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        share.performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share is wrapped in a chooser; the inner intent carries the link as EXTRA_TEXT.
        assertEquals(link, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void turningTheEventPublicKeepsTheEditsNotYetSaved() {
        open(RoleTypes.OWNER);
        TextView title = activity.findViewById(R.id.eventTitleCtrl);
        title.setText("Hill climb open");
        // The title edit is not yet saved when the switch is tapped; afterwards both the field and
        // the stored title must hold it, and enableGpsHelper from setUp must survive.
        activity.findViewById(R.id.isPublicCtl).performClick();
        idle();
        assertEquals("Hill climb open", title.getText().toString());
        assertEquals("Hill climb open", read("events/E1").getString("title"));
        assertTrue(read("events/E1").getBoolean("enableGpsHelper"));
    }

    @Test
    public void participantsAreReorderedAndOnlyUnstartedOnesCancelled() throws Exception {
        // Both participants share one sequenceStart; only p2 has a startTime, which the cancel
        // check below depends on.
        put("events/E1/participants/p1", "name", "Ann", "sequenceNum", 0, "sequenceStart", "1__o_");
        put("events/E1/participants/p2", "name", "Bob", "sequenceNum", 1, "sequenceStart", "1__o_",
                "startTime", new Timestamp(new java.util.Date()));
        open(RoleTypes.OWNER);
        // The participants page is the pager's second item; the page change is posted, so it runs
        // when idle drains the looper.
        activity.findViewById(R.id.pager).post(() -> ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1));
        idle();
        RecyclerView list = page(1).requireView().findViewById(R.id.participantsList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        ItemTouchHelper.Callback callback = touchCallback(list);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        // Plays a drag as the touch helper would: select the first row for drag, move it onto the
        // second, then clearView, after which the new order is expected in Firestore.
        callback.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG);
        callback.onMove(list, first, second);
        callback.clearView(list, first);
        idle();
        // After the move p2 holds sequence 0, and p1's sequenceStart has been rewritten to
        // "1_00001".
        assertEquals(0L, (long) read("events/E1/participants/p2").getLong("sequenceNum"));
        assertEquals("1_00001", read("events/E1/participants/p1").getString("sequenceStart"));

        // Position 0 now holds p2, which has a start time, so swiping it away leaves its document
        // in place.
        callback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        idle();
        assertTrue(read("events/E1/participants/p2").exists());
        // Position 1 holds p1, which never started, so its swipe deletes the document.
        callback.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.START);
        idle();
        assertFalse(read("events/E1/participants/p1").exists());
    }

    /**
     * Finds the first ItemTouchHelper among the list's item decorations and reads its private
     * mCallback field by reflection, so tests can call onMove, onSwiped and clearView directly;
     * throws an AssertionError when the list has no helper.
     */
    static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
                f.setAccessible(true);
                return (ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no touch helper");
    }

    /** The index-th text input under a screen's root, in layout order. */
    static android.widget.EditText input(Activity screen, int index) {
        java.util.List<android.widget.EditText> found = new java.util.ArrayList<>();
        collect(screen.getWindow().getDecorView(), found);
        return found.get(index);
    }

    static void collect(View view, java.util.List<android.widget.EditText> found) {
        // A view is taken before its children and children in index order, a depth-first walk that
        // gives the layout order input() counts in.
        if (view instanceof android.widget.EditText) found.add((android.widget.EditText) view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    <T extends Activity> T start(Class<T> screen, Intent intent) {
        // Builds the given screen from an intent the details screen recorded, sets it up and
        // idles, so its data has a chance to load before the caller reads its views.
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return started;
    }

    @Test
    public void theSubscriptionShowsSubscribedOnlyWithACurrentOneAndBillingEndsUnpaid() {
        open(RoleTypes.OWNER);
        Button subscribe = activity.findViewById(R.id.service_fee_pay);
        // With no subscription, a tap on pay writes no subscription document and leaves the button
        // enabled.
        subscribe.performClick();
        idle();
        assertTrue(query("users/" + uid + "/subscriptions").isEmpty());
        assertTrue(subscribe.isEnabled());
        long day = 86400000L;
        // A subscription running from one day ago to 300 days ahead covers the present. Reopening
        // the screen must show the button disabled with the subscribed label.
        put("users/" + uid + "/subscriptions/s1", "fromDate", new Timestamp(new java.util.Date(System.currentTimeMillis() - day)),
                "thruDate", new Timestamp(new java.util.Date(System.currentTimeMillis() + 300 * day)));
        open(RoleTypes.OWNER);
        subscribe = activity.findViewById(R.id.service_fee_pay);
        assertFalse(subscribe.isEnabled());
        assertEquals(activity.getString(R.string.event_details_details__subscribed), subscribe.getText().toString());
    }

    @Test
    public void stripeConnectThenFeeSettingsCheckTheirInputsAndSave() {
        open(RoleTypes.OWNER);
        // Before the account is connected, the billing button opens a VIEW intent whose data
        // contains the user's id.
        activity.findViewById(R.id.billingButtonNotConnected).performClick();
        Intent connect = nextStarted();
        assertEquals(Intent.ACTION_VIEW, connect.getAction());
        assertTrue(connect.getDataString().contains(uid));
        // Once stripeUserId is on the user document, the connected button is the one clicked, and
        // it opens the fee settings screen.
        put("users/" + uid, "stripeUserId", "acct_1");
        activity.findViewById(R.id.billingButtonConnected).performClick();
        Intent feeIntent = nextStarted();
        assertEquals(org.quavedex.touch2race.payment.RegistrationFeeSettings.class.getName(), feeIntent.getComponent().getClassName());
        Activity fees = start(org.quavedex.touch2race.payment.RegistrationFeeSettings.class, feeIntent);
        android.widget.EditText amount = fees.findViewById(R.id.editPrice);
        android.widget.EditText discount = fees.findViewById(R.id.editDiscount);
        // "abc" is not a number and 150 is over a hundred per cent; done must show both errors and
        // write no settings document.
        amount.setText("abc");
        discount.setText("150");
        shadowOf(fees).clickMenuItem(R.id.menu_done);
        idle();
        assertEquals(fees.getString(R.string.registration_fee_err_bad_format), amount.getError().toString());
        assertEquals(fees.getString(R.string.registration_fee__err_not_percents), discount.getError().toString());
        assertFalse(read("events/E1/billing/settings").exists());
        // 12.5 and 10 pass the checks: amount is stored as a double, discount as a long, and the
        // screen finishes.
        amount.setText("12.5");
        discount.setText("10");
        shadowOf(fees).clickMenuItem(R.id.menu_done);
        idle();
        DocumentSnapshot settings = read("events/E1/billing/settings");
        assertEquals(12.5, settings.getDouble("amount"), 1e-9);
        assertEquals(10L, (long) settings.getLong("discount"));
        assertTrue(fees.isFinishing());
    }

    @Test
    public void participantsAreAddedAndEditedFromTheParticipantsPage() {
        open(RoleTypes.OWNER);
        // The participants page comes up through its menu item, and its add item starts the
        // athlete form with ACTION_INSERT.
        shadowOf(activity).clickMenuItem(R.id.menu_participants);
        idle();
        shadowOf(activity).clickMenuItem(R.id.menu_add_party);
        Intent add = nextStarted();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        Activity athlete = start(org.quavedex.touch2race.AthleteActivity.class, add);
        // The form's first text input takes the name and the second the bib, in the order input()
        // walks the layout.
        input(athlete, 0).setText("Carl");
        input(athlete, 1).setText("7");
        shadowOf(athlete).clickMenuItem(R.id.menu_done);
        idle();
        // The event had no participants, so the first document of the collection is the new one.
        DocumentSnapshot carl = query("events/E1/participants").getDocuments().get(0);
        assertEquals("Carl", carl.getString("name"));
        assertEquals(7L, (long) carl.getLong("bib"));

        RecyclerView list = page(1).requireView().findViewById(R.id.participantsList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // A tap on the row opens the same form for editing, keyed by the participant's document
        // id.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent edit = nextStarted();
        assertEquals(carl.getId(), edit.getStringExtra(P + "PARTICIPANT_KEY"));
        athlete = start(org.quavedex.touch2race.AthleteActivity.class, edit);
        assertEquals("Carl", input(athlete, 0).getText().toString());
        input(athlete, 0).setText("Carla");
        shadowOf(athlete).clickMenuItem(R.id.menu_done);
        idle();
        assertEquals("Carla", read("events/E1/participants/" + carl.getId()).getString("name"));
    }

    @Test
    public void categoriesAreListedAddedAndRenamed() {
        put("events/E1/categories/c1", "name", "Men", "sequenceNum", 0);
        open(RoleTypes.OWNER);
        shadowOf(activity).clickMenuItem(R.id.menu_participants);
        idle();
        shadowOf(activity).clickMenuItem(R.id.menu_categories);
        // The categories screen is reached from the participants page's menu and built from the
        // recorded intent.
        Activity categories = start(org.quavedex.touch2race.CategoriesActivity.class, nextStarted());
        android.widget.ListView list = categories.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(categories).clickMenuItem(R.id.menu_add_category);
        // The add item opens another CategoriesActivity, used as the form.
        Activity form = start(org.quavedex.touch2race.CategoriesActivity.class, shadowOf(categories).getNextStartedActivity());
        input(form, 0).setText("Women");
        shadowOf(form).clickMenuItem(R.id.menu_done);
        idle();
        // The first screen's list grows to two rows, and the new category is numbered 1, after the
        // existing 0.
        assertEquals(2, list.getAdapter().getCount());
        for (DocumentSnapshot category : query("events/E1/categories").getDocuments()) {
            if ("Women".equals(category.getString("name"))) assertEquals(1L, (long) category.getLong("sequenceNum"));
        }
        // Clicking the first row opens the form for c1, and the new name is written to c1 itself.
        shadowOf(list).performItemClick(0);
        form = start(org.quavedex.touch2race.CategoriesActivity.class, shadowOf(categories).getNextStartedActivity());
        input(form, 0).setText("Men 40+");
        shadowOf(form).clickMenuItem(R.id.menu_done);
        idle();
        assertEquals("Men 40+", read("events/E1/categories/c1").getString("name"));
    }

    @Test
    public void checkpointsAreAddedEditedAndDeletedOnTheEventMap() {
        // Because put replaces the whole document, E1 now has a location but loses isPublic,
        // startAt and the other fields setUp wrote.
        put("events/E1", "title", "Hill climb", "createdBy", uid, "eventType", "TIME_TRIAL",
                "location", new GeoPoint(46.5, 7.25));
        open(RoleTypes.OWNER);
        // The googleMap field is read straight from the details fragment, and a long click at a
        // point opens the checkpoint dialog.
        GoogleMap map = ((EventDetailsFragment) page(0)).googleMap;
        map.longClickMap(new com.google.android.gms.maps.model.LatLng(46.6, 7.3));
        idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        java.util.List<android.widget.EditText> found = new java.util.ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        // Only the dialog's second text input is filled; the saved checkpoint still holds radius
        // 100.
        found.get(1).setText("1");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<DocumentSnapshot> points = query("events/E1/routes/_default/checkpoints").getDocuments();
        assertEquals(1, points.size());
        assertEquals(100L, (long) points.get(0).getLong("radius"));
        // The map shows two markers after the save; clicking the second reopens the dialog, whose
        // neutral button deletes the checkpoint.
        assertEquals(2, map.getMarkers().size());
        map.clickMarker(map.getMarkers().get(1));
        idle();
        dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(query("events/E1/routes/_default/checkpoints").isEmpty());
    }

    @Test
    public void aParticipantMovedOnTheServerMovesInTheList() {
        put("events/E1/participants/p1", "name", "Ann", "sequenceNum", 0);
        put("events/E1/participants/p2", "name", "Bob", "sequenceNum", 1);
        put("events/E1/participants/p3", "name", "Cid", "sequenceNum", 2);
        open(RoleTypes.OWNER);
        org.quavedex.touch2race.adapter.FirestoreAdapter<?, ?> adapter = (org.quavedex.touch2race.adapter.FirestoreAdapter<?, ?>)
                ((RecyclerView) page(1).requireView().findViewById(R.id.participantsList)).getAdapter();
        // p3 moves to -1 and p1 to 5, which reverses the order. Items are read from the adapter
        // rather than laid-out rows, so no layout pass is needed.
        put("events/E1/participants/p3", "name", "Cid", "sequenceNum", -1);
        put("events/E1/participants/p1", "name", "Ann", "sequenceNum", 5);
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(((org.quavedex.touch2race.model.Racer) adapter.getItem(i)).getName());
        assertEquals(List.of("Cid", "Bob", "Ann"), names);
    }

    @Test
    public void theEventMapFollowsTheScreensLifecycle() {
        put("events/E1", "title", "Hill climb", "createdBy", uid, "eventType", "TIME_TRIAL",
                "location", new GeoPoint(46.5, 7.25));
        open(RoleTypes.OWNER);
        List<String> calls = new java.util.ArrayList<>();
        ((EventDetailsFragment) page(0)).mapView = new MapView(activity) {
            @Override public void onStart() { calls.add("start"); }
            @Override public void onResume() { calls.add("resume"); }
            @Override public void onPause() { calls.add("pause"); }
            @Override public void onStop() { calls.add("stop"); }
            @Override public void onDestroy() { calls.add("destroy"); }
        };
        ((EventDetailsFragment) page(0)).mapView.setLayoutParams(new android.view.ViewGroup.LayoutParams(0, 0));
        // These seven transitions are expected to arrive as the seven recorded calls below.
        controller.pause().stop().start().resume().pause().stop().destroy();
        assertEquals(List.of("pause", "stop", "start", "resume", "pause", "stop", "destroy"), calls);
    }

    /** The spinner of a shown checkpoint dialog set to a position, as a user picks it. */
    static void pickType(androidx.appcompat.app.AlertDialog dialog, int position) {
        // The type spinner is found as the first child of radiusLayout's parent.
        android.widget.Spinner type = (android.widget.Spinner) ((android.view.ViewGroup) ((android.view.ViewGroup)
                dialog.findViewById(R.id.radiusLayout).getParent())).getChildAt(0);
        type.setSelection(position);
        // The listener is called directly after setSelection, so the dialog reacts without waiting
        // for a layout pass.
        type.getOnItemSelectedListener().onItemSelected(type, null, position, position);
        idle();
    }

    @Test
    public void checkpointSaveNeedsASequenceForACheckpointAndALoadedCheckpointToUpdate() {
        open(RoleTypes.OWNER);
        org.quavedex.touch2race.dialog.CheckpointDialog.newInstanceAtLocation("E1", 46.6, 7.3)
                .show(activity.getSupportFragmentManager(), "checkpoint");
        idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // For a dialog opened at a location with no sequence entered, type position 1 enables save
        // and position 0 disables it.
        pickType(dialog, 1);
        assertTrue(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).isEnabled());
        pickType(dialog, 0);
        assertFalse(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.dismiss();

        // The checkpoint handed to the dialog has the key "gone", which has no document, so saving
        // must leave the checkpoints collection empty.
        org.quavedex.touch2race.model.RaceEvent gone = new org.quavedex.touch2race.model.RaceEvent();
        gone.key("gone");
        org.quavedex.touch2race.dialog.CheckpointDialog.newInstanceForCheckpoint("E1", gone)
                .show(activity.getSupportFragmentManager(), "checkpoint2");
        idle();
        dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        pickType(dialog, 1);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(query("events/E1/routes/_default/checkpoints").isEmpty());
    }

    @Test
    public void helpShowsTheTopicFromTheDetailsMenu() {
        open(RoleTypes.OWNER);
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        Activity help = start(org.quavedex.touch2race.HelpActivity.class, nextStarted());
        String url = shadowOf((android.webkit.WebView) help.findViewById(R.id.helpView)).getLastLoadedUrl();
        // The help item opens HelpActivity, and its web view's last URL must end with the event
        // details topic.
        assertTrue(url.endsWith("?t=event_details"));
    }
}
