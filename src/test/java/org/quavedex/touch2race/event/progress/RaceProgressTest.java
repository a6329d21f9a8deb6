package org.quavedex.touch2race.event.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavedex.touch2race.core.Utils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.racetime.R;

/** Race day for the organiser's team: start lists, course list, finish times, results. */
@RunWith(RobolectricTestRunner.class)
public class RaceProgressTest {
    static final String EV = "ev1";

    // Job 14, time trial: a swipe starts the racer, who moves to the course list; the countdown
    // restarts with the length set in TimerDialog.
    @Test
    public void timeTrialSwipeStartsRacerAndTimerSetsCountdown() throws Exception {
        seedField();
        EventProgressActivity activity = start("TIME_TRIAL", "OWNER");
        Fragment tt = tab(activity, TimeTrialStartFragment.class);
        RecyclerView list = tt.requireView().findViewById(R.id.list);
        assertEquals(List.of("Ann", "Bob"), names(list, R.id.partyName));

        tt.requireView().findViewById(R.id.timerSet).performClick();
        idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog)
                ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                        .findFragmentByTag("TimerDialog")).getDialog();
        org.quavedex.touch2race.dialog.TimeSpanPicker picker = dialog.findViewById(R.id.timeSpanPicker);
        picker.setCurrentMinutes(2);
        picker.setCurrentSeconds(5);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        swipe(list, 0, ItemTouchHelper.END);
        idle();
        DocumentSnapshot ann = participant("p1");
        assertEquals("DISTANCE", ann.getString("stage"));
        assertNotNull(ann.getTimestamp("startTime"));
        assertEquals("0_1", ann.getString("sequenceStart"));
        assertTrue(ann.getString("sequenceActive").startsWith("START_o_999_o_"));
        assertEquals(List.of("Bob"), names(list, R.id.partyName));
        assertTrue(((TextView) tt.requireView().findViewById(R.id.timerView)).getText().toString().startsWith("2:0"));
        assertEquals(List.of("Ann"), names(tab(activity, StopListFragment.class).requireView()
                .findViewById(R.id.list), R.id.partyName));
    }

    // Job 14, mass start: a swipe on a category starts all of its racers at one instant.
    @org.junit.Ignore("needs app.racetime.databinding.AppDataBinderMapper in the build")
    @Test
    public void massStartSwipeStartsTheWholeCategory() throws Exception {
        seedField();
        EventProgressActivity activity = start("MASS_START", "OWNER");
        RecyclerView list = tab(activity, MassStartFragment.class).requireView().findViewById(R.id.list);
        assertEquals(List.of("Men", "Women"), names(list, R.id.title));

        swipe(list, 0, ItemTouchHelper.END);
        for (int i = 0; i < 50 && !"DISTANCE".equals(participant("p2").getString("stage")); i++) {
            Thread.sleep(20);
        }
        assertEquals(List.of("Women"), names(list, R.id.title));
        assertEquals("DISTANCE", participant("p1").getString("stage"));
        assertEquals("DISTANCE", participant("p2").getString("stage"));
        assertEquals(participant("p1").getLong("orderByTime"), participant("p2").getLong("orderByTime"));
        assertEquals("START", participant("p3").getString("stage"));
    }

    // Job 14, group start: ticked racers start together; none ticked gives the message.
    @Test
    public void groupStartStartsTickedRacersOrAsksForSome() {
        seedField();
        EventProgressActivity activity = start("GROUP_START", "RACETEAM");
        View root = tab(activity, GroupStartFragment.class).requireView();
        root.findViewById(R.id.doStart).performClick();
        idle();
        assertTrue(shows(activity, R.string.msg_select_participants));

        RecyclerView list = root.findViewById(R.id.list);
        assertEquals(List.of("Ann", "Bob"), names(list, R.id.partyName));
        list.getChildAt(1).findViewById(R.id.onStart).performClick();
        root.findViewById(R.id.doStart).performClick();
        idle();
        assertEquals("DISTANCE", participant("p2").getString("stage"));
        assertEquals("START", participant("p1").getString("stage"));
        assertEquals(List.of("Ann"), names(list, R.id.partyName));
    }

    // Job 15: finish by swipe, false start with undo, a recorded timestamp.
    @Test
    public void courseListFinishesAndUndoesFalseStart() throws Exception {
        seedOnCourse();
        EventProgressActivity activity = start("TIME_TRIAL", "OWNER");
        View root = tab(activity, StopListFragment.class).requireView();
        RecyclerView list = root.findViewById(R.id.list);
        assertEquals(List.of("Ann", "Bob"), names(list, R.id.partyName));

        swipe(list, 0, ItemTouchHelper.END);
        idle();
        assertEquals("FINISHED", participant("p1").getString("stage"));
        assertEquals("FINISH_o_999_o_1", participant("p1").getString("sequenceActive"));
        DocumentSnapshot result = await(doc("results/p1").get());
        assertEquals("Ann", result.getString("name"));
        assertEquals(600L, result.getLong("time") / 1000);

        swipe(list, 0, ItemTouchHelper.START);
        idle();
        assertEquals("START", participant("p2").getString("stage"));
        assertNull(participant("p2").get("startTime"));
        assertEquals("1_2", participant("p2").getString("sequenceStart"));
        View undo = find(activity.getWindow().getDecorView(), activity.getString(R.string.common_undo));
        undo.performClick();
        idle();
        assertEquals("DISTANCE", participant("p2").getString("stage"));
        assertNotNull(participant("p2").getTimestamp("startTime"));
        assertEquals(List.of("Bob"), names(list, R.id.partyName));

        root.findViewById(R.id.save_timestamp).performClick();
        idle();
        assertEquals(1, await(doc("events/" + EV).collection("timestamps").get()).size());
    }

    // Job 15: long press selects racers; SetTimeActivity sets the finish from a typed elapsed time,
    // rejecting bad input with its messages, or from a recorded timestamp.
    @Test
    public void setTimeFromElapsedTimeOrTimestamp() throws Exception {
        seedOnCourse();
        Date stamp = new Date(START.toDate().getTime() + 3_723_000L);
        await(doc("events/" + EV + "/timestamps/t1").set(Map.of("time", new Timestamp(stamp))));
        long started = participant("p1").getTimestamp("startTime").toDate().getTime();
        EventProgressActivity activity = start("TIME_TRIAL", "OWNER");
        StopListFragment stop = tab(activity, StopListFragment.class);
        RecyclerView list = stop.requireView().findViewById(R.id.list);
        list.getChildAt(0).performLongClick();
        idle();
        Field mode = StopListFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        ((androidx.appcompat.view.ActionMode) mode.get(stop)).getMenu()
                .performIdentifierAction(R.id.set_finish_time, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetTimeActivity.class.getName(), intent.getComponent().getClassName());

        SetTimeActivity setTime = Robolectric.buildActivity(SetTimeActivity.class, intent).setup().get();
        idle();
        TextView input = setTime.findViewById(R.id.time_absolute);
        com.google.android.material.textfield.TextInputLayout layout = setTime.findViewById(R.id.timeInputLayout);
        input.setText("1x");
        assertEquals(setTime.getString(R.string.msg_only_digits), layout.getError().toString());
        input.setText("7500");
        assertEquals(setTime.getString(R.string.msg_minutes_out_range), layout.getError().toString());
        input.setText("175");
        assertEquals(setTime.getString(R.string.msg_seconds_out_range), layout.getError().toString());
        input.setText("12345");
        assertNull(layout.getError());
        assertEquals("1:23:45", text(setTime, R.id.time_indicator));
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("FINISHED", participant("p1").getString("stage"));
        assertEquals(started + 5025_000L,
                participant("p1").getTimestamp("finishTime").toDate().getTime());
        assertEquals(5025L, await(doc("results/p1").get()).getLong("time") / 1000);

        // The other racer takes the recorded timestamp, which is then used up.
        ArrayList<org.quavedex.touch2race.model.Racer> bob = new ArrayList<>();
        org.quavedex.touch2race.model.Racer racer = participant("p2").toObject(org.quavedex.touch2race.model.Racer.class);
        racer.key("p2");
        bob.add(racer);
        intent.putParcelableArrayListExtra(Utils.prefixWithPackage("PARTICIPANTS"), bob);
        SetTimeActivity second = Robolectric.buildActivity(SetTimeActivity.class, intent).setup().get();
        idle();
        RecyclerView stamps = second.findViewById(R.id.timestamps);
        stamps.getChildAt(0).performClick();
        idle();
        assertEquals(stamp, participant("p2").getTimestamp("finishTime").toDate());
        assertFalse(await(doc("events/" + EV + "/timestamps/t1").get()).exists());
    }

    static final Timestamp START = new Timestamp(new Date(1_700_000_000_000L));

    // ---- seeding and helpers ----

    static void seedField() {
        category("c1", "Men", 1);
        category("c2", "Women", 2);
        racer("p1", "Ann", 1, "c1", "START", null);
        racer("p2", "Bob", 2, "c1", "START", null);
        racer("p3", "Cid", 3, "c2", "START", null);
    }

    static void seedOnCourse() {
        racer("p1", "Ann", 1, null, "DISTANCE", START);
        racer("p2", "Bob", 2, null, "DISTANCE", new Timestamp(new Date(START.toDate().getTime() + 60_000)));
        // Ann's finish swipe happens "now": move her start to ten minutes ago.
        await(doc("events/" + EV + "/participants/p1").update("startTime",
                new Timestamp(new Date(System.currentTimeMillis() - 600_000L))));
    }

    static void category(String key, String name, long seq) {
        Map<String, Object> data = new HashMap<>();
        data.put("name", name);
        data.put("sequenceNum", seq);
        await(doc("events/" + EV + "/categories/" + key).set(data));
    }

    static void racer(String key, String name, long bib, String category, String stage, Timestamp started) {
        Map<String, Object> data = new HashMap<>();
        data.put("name", name);
        data.put("bib", bib);
        data.put("sequenceNum", bib);
        data.put("categoryId", category);
        data.put("stage", stage);
        data.put("sequenceStart", (started == null ? "1_" : "0_") + bib);
        data.put("sequenceActive", started == null ? "_o_" : "START_o_999_o_" + bib);
        if (started != null) {
            data.put("startTime", started);
            data.put("orderByTime", started.toDate().getTime());
        }
        await(doc("events/" + EV + "/participants/" + key).set(data));
    }

    static com.google.firebase.firestore.DocumentReference doc(String path) {
        if (path.startsWith("results/")) path = "events/" + EV + "/" + path;
        return FirebaseFirestore.getInstance().document(path);
    }

    static DocumentSnapshot participant(String key) {
        return await(doc("events/" + EV + "/participants/" + key).get());
    }

    static EventProgressActivity start(String type, String role) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventProgressActivity.class)
                .putExtra(Utils.prefixWithPackage("EVENT_TYPE"), type)
                .putExtra(Utils.prefixWithPackage("EVENT_KEY"), EV)
                .putExtra(Utils.prefixWithPackage("USER_ROLE"), role);
        EventProgressActivity activity = Robolectric.buildActivity(EventProgressActivity.class, intent)
                .setup().get();
        idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(FragmentActivity activity, Class<T> type) {
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i, false);
            idle();
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    return (T) f;
                }
            }
        }
        throw new AssertionError("no tab " + type);
    }

    static void swipe(RecyclerView list, int position, int direction) throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i)))
                        .onSwiped(list.findViewHolderForAdapterPosition(position), direction);
                return;
            }
        }
        throw new AssertionError("no swipe on this list");
    }

    static List<String> names(RecyclerView list, int id) {
        idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            out.add(view.getText().toString());
        }
        return out;
    }

    static void idle() {
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    static <T> T await(Task<T> task) {
        idle();
        assertTrue(task.isSuccessful());
        return task.getResult();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shows(Activity activity, int string) {
        return find(activity.getWindow().getDecorView(), activity.getString(string)) != null;
    }

    static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
                && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
