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
    static final String P = "app.racetime.";
    FirebaseFirestore db;
    String uid;
    ActivityController<EventDetailsActivity> controller;
    EventDetailsActivity activity;

    @Before
    public void setUp() {
        db = FirebaseFirestore.getInstance();
        uid = FirebaseAuth.getInstance().signInLocally("Olga Organiser", "olga@example.org").getUid();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 10);
        put("events/E1", "title", "Hill climb", "createdBy", uid, "eventType", "TIME_TRIAL",
                "startAt", new Timestamp(start.getTime()), "isPublic", false);
    }

    void put(String path, Object... keyValues) {
        db.document(path).set(Utils.toMap(keyValues));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    DocumentSnapshot read(String path) {
        DocumentSnapshot[] out = new DocumentSnapshot[1];
        db.document(path).get().addOnSuccessListener(s -> out[0] = s);
        idle();
        return out[0];
    }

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
        return role == null ? intent : intent.putExtra(P + "USER_ROLE", role);
    }

    void open(String role) {
        controller = Robolectric.buildActivity(EventDetailsActivity.class, detailsIntent(role)).setup();
        idle();
        activity = controller.get();
    }

    Fragment page(int position) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (position == 0 ? f instanceof EventDetailsFragment : f instanceof EventParticipantsFragment) return f;
        }
        return null;
    }

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void ownerEditsTheEventAndItIsSavedOnPause() {
        open(RoleTypes.OWNER);
        TextView title = activity.findViewById(R.id.eventTitleCtrl);
        assertEquals("Hill climb", title.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.registerMe).getVisibility());
        title.setText("Hill climb 2");
        controller.pause();
        idle();
        assertEquals("Hill climb 2", read("events/E1").getString("title"));
    }

    @Test
    public void visitorsAndParticipantsSeeTheEventReadOnly() {
        open(RoleTypes.PARTICIPANT);
        assertNull(activity.findViewById(R.id.startDate));
        assertEquals("Hill climb", ((TextView) activity.findViewById(R.id.eventTitleCtrl)).getText().toString());
        activity.findViewById(R.id.registerMe).performClick();
        assertEquals("org.quavedex.touch2race.event.registration.RegInformationActivity",
                nextStarted().getComponent().getClassName());
        FirebaseAuth.getInstance().signOut();
        open(RoleTypes.OWNER);
        assertNull(activity.findViewById(R.id.startDate));
    }

    @Test
    public void aDateBeforeTheEventDayIsRefused() {
        open(RoleTypes.OWNER);
        activity.findViewById(R.id.startDate).performClick();
        idle();
        DatePickerDialogFragment picker = (DatePickerDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("datePicker");
        Calendar day = Calendar.getInstance();
        picker.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        controller.pause();
        idle();
        Timestamp saved = read("events/E1").getTimestamp("startAt");
        assertTrue(saved.toDate().after(new java.util.Date(System.currentTimeMillis() + 5 * 86400000L)));
        day.add(Calendar.DAY_OF_MONTH, 20);
        picker.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        controller.resume().pause();
        idle();
        Calendar savedDay = Calendar.getInstance();
        savedDay.setTime(read("events/E1").getTimestamp("startAt").toDate());
        assertEquals(day.get(Calendar.DAY_OF_YEAR), savedDay.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void locationIsSetFromAFixAndCleared() {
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
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapFrame).getVisibility());
        controller.pause();
        idle();
        assertEquals(46.5, read("events/E1").getGeoPoint("location").getLatitude(), 1e-9);
        controller.resume();
        activity.findViewById(R.id.remove_event_location_button).performClick();
        controller.pause();
        idle();
        assertNull(read("events/E1").get("location"));
    }

    @Test
    public void aPublicEventsInviteLinkIsCopiedAndShared() {
        put("events/E1", "title", "Hill climb", "createdBy", uid, "eventType", "MASS_START", "isPublic", true,
                "deepUrl", "https://events.site.example/s/abc");
        open(RoleTypes.OWNER);
        activity.findViewById(R.id.deepLinkSection).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://events.site.example/s/abc", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void participantsAreReorderedAndOnlyUnstartedOnesCancelled() throws Exception {
        put("events/E1/participants/p1", "name", "Ann", "sequenceNum", 0, "sequenceStart", "1__o_");
        put("events/E1/participants/p2", "name", "Bob", "sequenceNum", 1, "sequenceStart", "1__o_",
                "startTime", new Timestamp(new java.util.Date()));
        open(RoleTypes.OWNER);
        activity.findViewById(R.id.pager).post(() -> ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1));
        idle();
        RecyclerView list = page(1).requireView().findViewById(R.id.participantsList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        ItemTouchHelper.Callback callback = touchCallback(list);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        callback.onMove(list, first, second);
        callback.clearView(list, first);
        idle();
        assertEquals(0L, (long) read("events/E1/participants/p2").getLong("sequenceNum"));
        assertEquals("1_00001", read("events/E1/participants/p1").getString("sequenceStart"));

        callback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.START);
        idle();
        assertTrue(read("events/E1/participants/p2").exists());
        callback.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.START);
        idle();
        assertFalse(read("events/E1/participants/p1").exists());
    }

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
}
