/*
 * Plays race day on EventProgressActivity under Robolectric. Seed helpers write categories,
 * participants, results, checkpoints and track points for one event in Firestore. start() reaches
 * the race screen through the details screen's race menu, and tab() selects the pager page a test
 * then drives. Swipes go straight to each list's ItemTouchHelper callback, and row menus are built
 * by hand. Outcomes are read back as participant and result documents through await(), and as text
 * through rows() and names(), so both stored state and the shown lists are checked.
 */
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
    /**
     * Every path is built under this event id, and doc() also moves paths starting with "results/"
     * under it.
     */
    static final String EV = "ev1";

    // Time trial: a swipe starts the racer, who moves to the course list; the countdown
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
        // The countdown is set to 2 minutes 5 seconds. After the swipe the timer text must begin
        // with "2:0", which allows 2:00 to 2:09, so it has restarted from that length.
        picker.setCurrentMinutes(2);
        picker.setCurrentSeconds(5);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // END on the first row starts p1: its stage becomes DISTANCE, it gets a start time, its
        // sequenceStart turns from "1_1" to "0_1", and it moves to the course list.
        swipe(list, 0, ItemTouchHelper.END);
        idle();
        DocumentSnapshot ann = participant("p1");
        assertEquals("DISTANCE", ann.getString("stage"));
        assertNotNull(ann.getTimestamp("startTime"));
        assertEquals("0_1", ann.getString("sequenceStart"));
        // Only the prefix of sequenceActive is fixed; what follows it is not checked.
        assertTrue(ann.getString("sequenceActive").startsWith("START_o_999_o_"));
        assertEquals(List.of("Bob"), names(list, R.id.partyName));
        assertTrue(((TextView) tt.requireView().findViewById(R.id.timerView)).getText().toString().startsWith("2:0"));
        assertEquals(List.of("Ann"), names(tab(activity, StopListFragment.class).requireView()
                .findViewById(R.id.list), R.id.partyName));
    }

    // Mass start: a swipe on a category starts all of its racers at one instant.
    @Test
    public void massStartSwipeStartsTheWholeCategory() throws Exception {
        seedField();
        EventProgressActivity activity = start("MASS_START", "OWNER");
        RecyclerView list = recycler(tab(activity, MassStartFragment.class).requireView());
        assertEquals(List.of("Men", "Women"), names(list, R.id.title));

        swipe(list, 0, ItemTouchHelper.END);
        // Polls up to 50 times with 20 ms pauses; each participant() call awaits a read, so every
        // poll also idles the looper.
        for (int i = 0; i < 50 && !"DISTANCE".equals(participant("p2").getString("stage")); i++) {
            Thread.sleep(20);
        }
        // Only the swiped category's row leaves. Both of its racers share one orderByTime, while
        // p3 in the other category stays at START.
        assertEquals(List.of("Women"), names(list, R.id.title));
        assertEquals("DISTANCE", participant("p1").getString("stage"));
        assertEquals("DISTANCE", participant("p2").getString("stage"));
        assertEquals(participant("p1").getLong("orderByTime"), participant("p2").getLong("orderByTime"));
        assertEquals("START", participant("p3").getString("stage"));
    }

    // Group start: ticked racers start together; none ticked gives the message.
    @Test
    public void groupStartStartsTickedRacersOrAsksForSome() {
        seedField();
        EventProgressActivity activity = start("GROUP_START", "RACETEAM");
        View root = tab(activity, GroupStartFragment.class).requireView();
        // Start with nothing ticked must show the select-participants message and start no one.
        root.findViewById(R.id.doStart).performClick();
        idle();
        assertTrue(shows(activity, R.string.msg_select_participants));

        RecyclerView list = root.findViewById(R.id.list);
        assertEquals(List.of("Ann", "Bob"), names(list, R.id.partyName));
        // Ticks the second row, p2; only p2 starts, and p1 stays on the list.
        list.getChildAt(1).findViewById(R.id.onStart).performClick();
        root.findViewById(R.id.doStart).performClick();
        idle();
        assertEquals("DISTANCE", participant("p2").getString("stage"));
        assertEquals("START", participant("p1").getString("stage"));
        assertEquals(List.of("Ann"), names(list, R.id.partyName));
    }

    // Issue 18, start lists: the category list follows its query when a category moves several
    // places; a second load starts it afresh, and clearing the view model ends its listener.
    @Test
    public void categoryListKeepsQueryOrderAndEndsWithItsViewModel() throws Exception {
        category("c1", "Men", 1);
        category("c2", "Women", 2);
        category("c3", "Kids", 3);
        androidx.lifecycle.ViewModelStore store = new androidx.lifecycle.ViewModelStore();
        org.quavedex.touch2race.event.progress.category.CategoryViewModel model = new androidx.lifecycle.ViewModelProvider(
                store, new androidx.lifecycle.ViewModelProvider.NewInstanceFactory())
                .get(org.quavedex.touch2race.event.progress.category.CategoryViewModel.class);
        // Loading twice must not double the list: after the snapshot it holds three names, not
        // six.
        model.loadCategories(EV);
        model.loadCategories(EV);
        idle();
        // categories is a private field read by reflection. The same list object is read again
        // after each change, so the model must update it in place.
        Field field = model.getClass().getDeclaredField("categories");
        field.setAccessible(true);
        List<org.quavedex.touch2race.model.ParticipantCategory> categories =
                (List<org.quavedex.touch2race.model.ParticipantCategory>) field.get(model);
        List<String> order = new ArrayList<>();
        categories.forEach(c -> order.add(c.getName()));
        assertEquals(List.of("Men", "Women", "Kids"), order);
        // Moving c3 to 0 puts it ahead of c1 (1) and c2 (2), two places up.
        await(doc("events/" + EV + "/categories/c3").update("sequenceNum", 0L));
        order.clear();
        categories.forEach(c -> order.add(c.getName()));
        assertEquals(List.of("Kids", "Men", "Women"), order);
        // Clearing the store calls onCleared on the model; a category written afterwards must not
        // reach the list, which stays at three.
        store.clear();
        category("c4", "Vets", 5);
        assertEquals(3, categories.size());
    }

    // Issue 18: two categories with one sequence number keep their own rows in the mass start.
    @Test
    public void massStartKeepsCategoriesThatShareASequenceNumber() {
        category("c1", "Men", 1);
        // Both categories have sequence number 1, yet each must keep its own row.
        category("c2", "Women", 1);
        racer("p1", "Ann", 1, "c1", "START", null);
        racer("p3", "Cid", 3, "c2", "START", null);
        EventProgressActivity activity = start("MASS_START", "OWNER");
        RecyclerView list = recycler(tab(activity, MassStartFragment.class).requireView());
        assertEquals(List.of("Men", "Women"), names(list, R.id.title));
    }

    // Issue 18: a tick stays with its racer when another device adds or starts racers before the
    // tap on start.
    @Test
    public void groupStartTicksFollowTheirRacersWhenTheListChanges() {
        seedField();
        EventProgressActivity activity = start("GROUP_START", "RACETEAM");
        View root = tab(activity, GroupStartFragment.class).requireView();
        RecyclerView list = root.findViewById(R.id.list);
        // Ticks the second row, p2, before p0 with sequence 0 is written. That shifts p2 to the
        // third row, and start must still start p2, not p1, which is now second.
        list.getChildAt(1).findViewById(R.id.onStart).performClick();
        racer("p0", "Zoe", 0, "c1", "START", null);
        assertEquals(List.of("Zoe", "Ann", "Bob"), names(list, R.id.partyName));
        root.findViewById(R.id.doStart).performClick();
        idle();
        assertEquals("DISTANCE", participant("p2").getString("stage"));
        assertEquals("START", participant("p1").getString("stage"));

        // After p2 leaves, the second row is p1. p0 then starts from another write, leaving p1 as
        // the only row, and the tick must still start p1.
        list.getChildAt(1).findViewById(R.id.onStart).performClick();
        await(doc("events/" + EV + "/participants/p0").update("stage", "DISTANCE"));
        assertEquals(List.of("Ann"), names(list, R.id.partyName));
        root.findViewById(R.id.doStart).performClick();
        idle();
        assertEquals("DISTANCE", participant("p1").getString("stage"));
    }

    // Issue 18, time trial: a list replaced by another category stays stopped after a restart,
    // and a running countdown goes on after a rotation.
    @Test
    public void timeTrialStopsReplacedListsAndKeepsCountdownOnRotation() throws Exception {
        seedField();
        // The first activity only supplies its intent; a second one gets its own controller so it
        // can be paused, stopped and recreated.
        Intent intent = start("TIME_TRIAL", "OWNER").getIntent();
        org.robolectric.android.controller.ActivityController<EventProgressActivity> controller =
                Robolectric.buildActivity(EventProgressActivity.class, intent).setup();
        TimeTrialStartFragment tt = tab(controller.get(), TimeTrialStartFragment.class);
        Field field = TimeTrialStartFragment.class.getDeclaredField("adapter");
        field.setAccessible(true);
        // adapter is private; the reference kept here is the first category's list, with two
        // racers.
        RecyclerView.Adapter<?> men = (RecyclerView.Adapter<?>) field.get(tt);
        assertEquals(2, men.getItemCount());
        tt.requireView().findViewById(R.id.timerReset).performClick();
        ((android.widget.Spinner) tt.requireView().findViewById(R.id.startingCategory)).setSelection(1);
        idle();
        assertEquals(List.of("Cid"), names(tt.requireView().findViewById(R.id.list), R.id.partyName));
        controller.pause().stop().start().resume();
        idle();
        // Stopping and restarting must not revive the replaced first-category adapter, which stays
        // empty.
        assertEquals(0, men.getItemCount());

        // recreate builds new fragments, so the time trial fragment is looked up again; a timer
        // showing anything but 0:00 counts as the countdown carried over.
        controller.recreate();
        idle();
        for (Fragment restored : controller.get().getSupportFragmentManager().getFragments()) {
            if (restored instanceof TimeTrialStartFragment) tt = (TimeTrialStartFragment) restored;
        }
        assertFalse("0:00".equals(((TextView) tt.requireView().findViewById(R.id.timerView)).getText().toString()));
    }

    // Finish by swipe, false start with undo, a recorded timestamp.
    @Test
    public void courseListFinishesAndUndoesFalseStart() throws Exception {
        seedOnCourse();
        EventProgressActivity activity = start("TIME_TRIAL", "OWNER");
        View root = tab(activity, StopListFragment.class).requireView();
        RecyclerView list = root.findViewById(R.id.list);
        assertEquals(List.of("Ann", "Bob"), names(list, R.id.partyName));

        // END on the first row, p1, finishes it. Its result time runs from a start ten minutes
        // back, so the 600 to 659 second window allows up to a minute for the test itself.
        swipe(list, 0, ItemTouchHelper.END);
        idle();
        assertEquals("FINISHED", participant("p1").getString("stage"));
        assertEquals("FINISH_o_999_o_1", participant("p1").getString("sequenceActive"));
        DocumentSnapshot result = await(doc("results/p1").get());
        assertEquals("Ann", result.getString("name"));
        long seconds = result.getLong("time") / 1000;
        assertTrue(seconds >= 600 && seconds < 660);

        // START on the first row, now p2, is a false start: stage back to START, start time
        // cleared, and sequenceStart "1_2", the value racer() gives an unstarted bib 2.
        swipe(list, 0, ItemTouchHelper.START);
        idle();
        assertEquals("START", participant("p2").getString("stage"));
        assertNull(participant("p2").get("startTime"));
        assertEquals("1_2", participant("p2").getString("sequenceStart"));
        // The undo button is found by its visible text; pressing it restores p2's stage and start
        // time and puts it back on the list.
        View undo = find(activity.getWindow().getDecorView(), activity.getString(R.string.common_undo));
        undo.performClick();
        idle();
        assertEquals("DISTANCE", participant("p2").getString("stage"));
        assertNotNull(participant("p2").getTimestamp("startTime"));
        assertEquals(List.of("Bob"), names(list, R.id.partyName));

        // The save-timestamp button adds one document to the event's timestamps collection.
        root.findViewById(R.id.save_timestamp).performClick();
        idle();
        assertEquals(1, await(doc("events/" + EV).collection("timestamps").get()).size());
    }

    // Long press selects racers; SetTimeActivity sets the finish from a typed elapsed time,
    // rejecting bad input with its messages, or from a recorded timestamp.
    @Test
    public void setTimeFromElapsedTimeOrTimestamp() throws Exception {
        seedOnCourse();
        // 3,723,000 ms after START is one hour, two minutes and three seconds.
        Date stamp = new Date(START.toDate().getTime() + 3_723_000L);
        await(doc("events/" + EV + "/timestamps/t1").set(Map.of("time", new Timestamp(stamp))));
        long started = participant("p1").getTimestamp("startTime").toDate().getTime();
        EventProgressActivity activity = start("TIME_TRIAL", "OWNER");
        StopListFragment stop = tab(activity, StopListFragment.class);
        RecyclerView list = stop.requireView().findViewById(R.id.list);
        // The long press starts the list's action mode, read from the private actionMode field so
        // its set-finish-time item can be invoked.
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
        // Digits are grouped from the right as h:mm:ss, as "12345" shown as 1:23:45 proves. So
        // "7500" puts 75 in the minutes and "175" puts 75 in the seconds, each out of range, while
        // "1x" holds a non-digit.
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
        // 1:23:45 is 5025 seconds, so the finish lands 5,025,000 ms after p1's start, and the
        // stored result time is 5025 s.
        assertEquals(started + 5025_000L,
                participant("p1").getTimestamp("finishTime").toDate().getTime());
        assertEquals(5025L, await(doc("results/p1").get()).getLong("time") / 1000);

        // The other racer takes the recorded timestamp, which is then used up.
        ArrayList<org.quavedex.touch2race.model.Racer> bob = new ArrayList<>();
        org.quavedex.touch2race.model.Racer racer = participant("p2").toObject(org.quavedex.touch2race.model.Racer.class);
        racer.key("p2");
        bob.add(racer);
        // The same intent is reused with p2 as the only selected participant.
        intent.putParcelableArrayListExtra(Utils.prefixWithPackage("PARTICIPANTS"), bob);
        SetTimeActivity second = Robolectric.buildActivity(SetTimeActivity.class, intent).setup().get();
        idle();
        RecyclerView stamps = second.findViewById(R.id.timestamps);
        // Tapping the first recorded timestamp sets p2's finish to exactly that time and deletes
        // the timestamp document.
        stamps.getChildAt(0).performClick();
        idle();
        assertEquals(stamp, participant("p2").getTimestamp("finishTime").toDate());
        assertFalse(await(doc("events/" + EV + "/timestamps/t1").get()).exists());
    }

    // Results and their rules: rows by category, places with ties left blank, then DQ before DNF.
    @Test
    public void resultsShowPlacesByCategoryWithTiesAndStatusOrder() {
        seedResults();
        EventProgressActivity activity = start("MASS_START", "OWNER");
        RecyclerView list = tab(activity, ResultsFragment.class).requireView().findViewById(R.id.result_list);
        // Two results tie at 60 s: both are first, and the second shows a blank place, hence the
        // leading space. The 70 s result is 2, and the DQ and DNF rows follow with a dash in place
        // of the place.
        assertEquals(List.of("Men", "1 Ann 01:00", " Bob 01:00", "2 Cid 01:10", "– Eve DQ",
                "– Dan DNF", "Women", "1 Fay 00:50"), rows(list));
    }

    // The free-quota gate: over the free participant count only two rows per category show
    // and an informer row counts the hidden ones; an unlimited quota shows all. The paid check
    // answers unpaid, so the owner sees the subscription box.
    @Test
    public void quotaGateHidesRowsUntilUnlimited() {
        seedResults();
        Map<String, Object> quota = new HashMap<>();
        quota.put("resultsAllowed", 10L);
        await(doc("events/" + EV + "/billing/thresholds").set(quota));
        // Eleven extra finished racers in c1 push the participant count past the resultsAllowed of
        // 10.
        for (int i = 0; i < 11; i++) racer("q" + i, "Q" + i, 100 + i, "c1", "FINISHED", START);
        EventProgressActivity activity = start("MASS_START", "OWNER");
        ResultsFragment results = tab(activity, ResultsFragment.class);
        RecyclerView list = results.requireView().findViewById(R.id.result_list);
        // Over the limit, Men shows two rows plus an informer for the other three of its five
        // results; Women's single result shows in full.
        assertEquals(List.of("Men", "1 Ann 01:00", " Bob 01:00",
                activity.getString(R.string.event_progress_results__hiddens, 3), "Women", "1 Fay 00:50"),
                rows(list));
        // Polls up to 100 times for the warning, idling and pausing 20 ms each time.
        for (int i = 0; i < 100 && results.binding.serviceFeeWarning.getVisibility() != View.VISIBLE; i++) {
            sleep();
        }
        assertEquals(View.VISIBLE, results.binding.serviceFeeWarning.getVisibility());

        results.binding.subscribeButton.performClick();
        idle();
        assertEquals(View.VISIBLE, results.binding.serviceFeeWarning.getVisibility());

        await(doc("events/" + EV + "/billing/thresholds").update("unlimited", true));
        // With unlimited set, eight rows return: two headers, five Men results and one Women
        // result; the warning hides.
        assertEquals(8, rows(list).size());
        assertEquals(View.GONE, results.binding.serviceFeeWarning.getVisibility());
    }

    // Collapsed results: rows without a category show as a group of their own, a result that
    // changes category moves there, and deleting a hidden result redraws the informer.
    @Test
    public void collapsedResultsFollowCategoryChangesAndDeletions() {
        seedResults();
        result("Gus", null, 80, null);
        Map<String, Object> quota = new HashMap<>();
        quota.put("resultsAllowed", 10L);
        await(doc("events/" + EV + "/billing/thresholds").set(quota));
        for (int i = 0; i < 11; i++) racer("q" + i, "Q" + i, 100 + i, "c1", "FINISHED", START);
        EventProgressActivity activity = start("MASS_START", "OWNER");
        RecyclerView list = tab(activity, ResultsFragment.class).requireView().findViewById(R.id.result_list);
        // The 80-second result with no category comes first, before any header.
        assertEquals(List.of("1 Gus 01:20", "Men", "1 Ann 01:00", " Bob 01:00",
                activity.getString(R.string.event_progress_results__hiddens, 3), "Women", "1 Fay 00:50"), rows(list));

        // Moving the 50 s result into c1 puts it first there and pushes the former first to place
        // 2. Men now holds six results, so the informer counts four, and Women keeps only its
        // header.
        await(doc("results/Fay").update("categoryId", "c1"));
        assertEquals(List.of("1 Gus 01:20", "Men", "1 Fay 00:50", "2 Ann 01:00",
                activity.getString(R.string.event_progress_results__hiddens, 4), "Women"), rows(list));

        // Deleting a hidden DNF result brings the count back to three. The informer sits at
        // position 4, after the uncategorised row, the header and two shown rows, and is read
        // through its holder to see that it was rebound.
        await(doc("results/Dan").delete());
        TextView informer = list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.name);
        assertEquals(activity.getString(R.string.event_progress_results__hiddens, 3), informer.getText().toString());
    }

    // A results list whose screen is gone stops following the results.
    @Test
    public void resultsListenerEndsWithTheScreen() {
        seedResults();
        EventProgressActivity activity = start("MASS_START", "OWNER");
        RecyclerView.Adapter<?> adapter = ((RecyclerView) tab(activity, ResultsFragment.class).requireView()
                .findViewById(R.id.result_list)).getAdapter();
        // The adapter of the first screen instance is kept across recreate; a result added
        // afterwards must not change its count.
        int shown = adapter.getItemCount();
        activity.recreate();
        idle();
        result("Gus", "c2", 80, null);
        idle();
        assertEquals(shown, adapter.getItemCount());
    }

    // The gate's rule: more than ten participants hide results unless the quota is unlimited (no
    // thresholds document, the infinite count, or the unlimited flag).
    @Test
    public void quotaGateBranches() {
        for (int i = 0; i < 11; i++) racer("q" + i, "Q" + i, i, null, "START", null);
        org.quavedex.touch2race.event.progress.results.ResultsAllowedLiveData allowed =
                new org.quavedex.touch2race.event.progress.results.ResultsAllowedLiveData(EV);
        // An attached observer makes the live data active, so its value follows the documents
        // written below.
        allowed.observeForever(value -> { });
        idle();
        // Eleven participants and no thresholds document give true.
        assertTrue(allowed.getValue());
        Map<String, Object> quota = new HashMap<>();
        quota.put("resultsAllowed", 10L);
        await(doc("events/" + EV + "/billing/thresholds").set(quota));
        // A limit of 10 against eleven participants gives false. Deleting one leaves ten, within
        // the limit, so true; re-adding gives false; raising the limit to 999999 gives true.
        assertFalse(allowed.getValue());
        await(doc("events/" + EV + "/participants/q0").delete());
        assertTrue(allowed.getValue());
        racer("q0", "Q0", 0, null, "START", null);
        assertFalse(allowed.getValue());
        await(doc("events/" + EV + "/billing/thresholds").update("resultsAllowed", 999999L));
        assertTrue(allowed.getValue());
    }

    // DNF/DNS marking, export link, and the row menu: disqualify, roll back a finish.
    @Test
    public void resultsMenusMarkDnfDnsExportAndActOnRows() {
        seedResults();
        racer("Ann", "Ann", 1, "c1", "FINISHED", START);
        racer("w1", "Walt", 20, "c2", "DISTANCE", START);
        racer("w2", "Wes", 21, "c2", "START", null);
        EventProgressActivity activity = start("MASS_START", "RACETEAM");
        RecyclerView list = tab(activity, ResultsFragment.class).requireView().findViewById(R.id.result_list);

        // The DNF/DNS item writes a result for every unfinished racer: w1, on course, gets DNF and
        // w2, not started, gets DNS, and the DNF row shows in the list.
        shadowOf(activity).clickMenuItem(R.id.menu_add_dnf_dns);
        idle();
        assertEquals("DNF", await(doc("results/w1").get()).getString("status"));
        assertEquals("DNS", await(doc("results/w2").get()).getString("status"));
        assertTrue(rows(list).contains("– Walt DNF"));

        Intent pdf = new Intent(Intent.ACTION_VIEW,
                android.net.Uri.parse("https://racetime.example/EventResults.pdf?eventId=" + EV));
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(pdf, browser);
        shadowOf(activity).clickMenuItem(R.id.menu_export);
        assertEquals(pdf.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Row 1 is the first timed Men result. Disqualifying it writes DQ, which sorts it after
        // the timed rows, so row 1 is then the other 60 s result, whose finish is rolled back and
        // its result document deleted.
        org.robolectric.fakes.RoboMenu menu = contextMenu(list, 1);
        ((org.robolectric.fakes.RoboMenuItem) menu.findItem(R.id.menu_disqualify)).click();
        idle();
        assertEquals("DQ", await(doc("results/Ann").get()).getString("status"));

        menu = contextMenu(list, 1);
        ((org.robolectric.fakes.RoboMenuItem) menu.findItem(R.id.menu_rollback_finish)).click();
        idle();
        assertFalse(await(doc("results/Bob").get()).exists());
    }

    // The results row menu opens the track: checkpoints as markers, the track as a line.
    @Test
    public void trackViewShowsCheckpointsAndTrack() {
        seedResults();
        // k1 has sequence 1 and k2 is the finish with no number; the markers are expected tagged
        // "1" and the finish label.
        checkpoint("k1", 50.0, 14.0, 1L, "checkpoint");
        checkpoint("k2", 50.02, 14.02, null, "finish");
        // Four track points, one of type checkpoint; the drawn line has three points, as many as
        // the position points.
        point("t1", 1, "position", 50.0, 14.0, null);
        point("t2", 2, "checkpoint", 50.0, 14.0, "k1");
        point("t3", 3, "position", 50.01, 14.01, null);
        point("t4", 4, "position", 50.02, 14.02, null);
        EventProgressActivity progress = start("MASS_START", "OWNER");
        RecyclerView results = tab(progress, ResultsFragment.class).requireView().findViewById(R.id.result_list);
        // The track screen is built straight from the intent of the row menu's track item.
        Intent intent = contextMenu(results, 1).findItem(R.id.menu_track).getIntent();
        FragmentActivity activity = Robolectric.buildActivity(
                org.quavedex.touch2race.event.racer.TrackViewActivity.class, intent).setup().get();
        idle();
        com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        ((com.google.android.gms.maps.SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        idle();
        List<String> labels = new ArrayList<>();
        for (com.google.android.gms.maps.model.Marker marker : map[0].getMarkers()) {
            labels.add((String) marker.getTag());
        }
        // Marker tags are collected in the order the map returns its markers.
        assertEquals(List.of("1", activity.getString(R.string.event_details_map__finish)), labels);
        assertEquals(1, map[0].getPolylines().size());
        assertEquals(3, map[0].getPolylines().get(0).getPoints().size());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    // The help item of the course list opens the tips with its text.
    @Test
    public void helpOpensTipsWithTheListText() {
        EventProgressActivity activity = start("TIME_TRIAL", "OWNER");
        tab(activity, StopListFragment.class);
        shadowOf(activity).clickMenuItem(R.id.menu_help);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity tips = Robolectric.buildActivity(org.quavedex.touch2race.SimpleTipsActivity.class, intent)
                .setup().get();
        assertEquals(activity.getString(R.string.tipsStopListText), text(tips, R.id.text));
    }

    /**
     * Fixed start instant for the seeds; result times are counted from it.
     */
    static final Timestamp START = new Timestamp(new Date(1_700_000_000_000L));

    // ---- seeding and helpers ----

    static void seedField() {
        // Two categories: p1 and p2 in Men and p3 in Women, none of them started.
        category("c1", "Men", 1);
        category("c2", "Women", 2);
        racer("p1", "Ann", 1, "c1", "START", null);
        racer("p2", "Bob", 2, "c1", "START", null);
        racer("p3", "Cid", 3, "c2", "START", null);
    }

    static void seedOnCourse() {
        // Both racers are on course without a category, p2 starting a minute after p1.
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

    /**
     * Writes a participant whose sequenceNum equals its bib. sequenceStart is "1_" plus the bib
     * before a start and "0_" plus the bib after, so an unstarted bib 2 gives "1_2". startTime and
     * finishTime are written as explicit nulls, and a started racer then gets startTime and
     * orderByTime in milliseconds.
     */
    static void racer(String key, String name, long bib, String category, String stage, Timestamp started) {
        Map<String, Object> data = new HashMap<>();
        data.put("name", name);
        data.put("bib", bib);
        data.put("sequenceNum", bib);
        data.put("categoryId", category);
        data.put("stage", stage);
        data.put("startTime", null);
        data.put("finishTime", null);
        data.put("sequenceStart", (started == null ? "1_" : "0_") + bib);
        data.put("sequenceActive", started == null ? "_o_" : "START_o_999_o_" + bib);
        if (started != null) {
            data.put("startTime", started);
            data.put("orderByTime", started.toDate().getTime());
        }
        await(doc("events/" + EV + "/participants/" + key).set(data));
    }

    /**
     * Men gets results at 60, 60 and 70 s plus one DNF and one DQ, and Women one at 50 s. A
     * finished participant document is keyed like the second 60 s result, for the row actions that
     * touch it.
     */
    static void seedResults() {
        category("c1", "Men", 1);
        category("c2", "Women", 2);
        result("Ann", "c1", 60, null);
        result("Bob", "c1", 60, null);
        result("Cid", "c1", 70, null);
        result("Dan", "c1", 0, "DNF");
        result("Eve", "c1", 0, "DQ");
        result("Fay", "c2", 50, null);
        racer("Bob", "Bob", 2, "c1", "FINISHED", START);
    }

    /**
     * Results are keyed by name. A result with a status gets no times; any other gets its start at
     * START, its finish the given seconds later and time in milliseconds, so 60 gives 60000.
     */
    static void result(String name, String category, long seconds, String status) {
        Map<String, Object> data = new HashMap<>();
        data.put("name", name);
        data.put("categoryId", category);
        if (status == null) {
            data.put("startTime", START);
            data.put("finishTime", new Timestamp(new Date(START.toDate().getTime() + seconds * 1000)));
            data.put("time", seconds * 1000);
        } else {
            data.put("status", status);
        }
        await(doc("results/" + name).set(data));
    }

    static void checkpoint(String key, double lat, double lng, Long seq, String type) {
        Map<String, Object> data = new HashMap<>();
        data.put("location", new com.google.firebase.firestore.GeoPoint(lat, lng));
        // seq may be null, as for the finish.
        data.put("sequenceNum", seq);
        data.put("type", type);
        await(doc("events/" + EV + "/routes/_default/checkpoints/" + key).set(data));
    }

    /**
     * Writes a track point for one fixed user id, timed the given number of seconds after START;
     * lt, t, lat and lng hold its time, type and position.
     */
    static void point(String key, int second, String type, double lat, double lng, String comments) {
        Map<String, Object> data = new HashMap<>();
        data.put("userId", "Ann");
        data.put("lt", new Timestamp(new Date(START.toDate().getTime() + second * 1000L)));
        data.put("t", type);
        data.put("lat", lat);
        data.put("lng", lng);
        data.put("comments", comments);
        await(doc("events/" + EV + "/tracks/" + key).set(data));
    }

    /** Each row as the results adapter binds it: place, name and time, or the row's name. */
    static List<String> rows(RecyclerView list) {
        idle();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            TextView place = holder.itemView.findViewById(R.id.placeNum);
            TextView name = holder.itemView.findViewById(R.id.name);
            TextView time = holder.itemView.findViewById(R.id.time);
            out.add(place == null ? name.getText().toString()
                    : place.getText() + " " + name.getText() + " " + time.getText());
        }
        return out;
    }

    /** The row menu that a long press on an attached row builds. */
    static org.robolectric.fakes.RoboMenu contextMenu(RecyclerView list, int position) {
        idle();
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(list.getContext());
        android.view.ContextMenu contextMenu = (android.view.ContextMenu) java.lang.reflect.Proxy.newProxyInstance(
                RaceProgressTest.class.getClassLoader(), new Class<?>[]{android.view.ContextMenu.class},
                (proxy, method, args) -> method.invoke(menu, args));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        ((View.OnCreateContextMenuListener) holder).onCreateContextMenu(contextMenu, holder.itemView, null);
        return menu;
    }

    /**
     * One poll step: idle, then pause 20 ms; an interrupt fails the test.
     */
    static void sleep() {
        idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static com.google.firebase.firestore.DocumentReference doc(String path) {
        // "results/p1" becomes "events/ev1/results/p1"; every other path passes unchanged.
        if (path.startsWith("results/")) path = "events/" + EV + "/" + path;
        return FirebaseFirestore.getInstance().document(path);
    }

    static DocumentSnapshot participant(String key) {
        return await(doc("events/" + EV + "/participants/" + key).get());
    }

    /** Opens the race screen from the event details' race menu, as the organiser's team does. */
    static EventProgressActivity start(String type, String role) {
        Map<String, Object> event = new HashMap<>();
        event.put("title", "Club race");
        event.put("eventType", type);
        await(doc("events/" + EV).set(event, com.google.firebase.firestore.SetOptions.merge()));
        Intent details = new Intent(Intent.ACTION_EDIT).setClassName("app.racetime",
                org.quavedex.touch2race.event.details.EventDetailsActivity.class.getName())
                .putExtra(Utils.prefixWithPackage("EVENT_KEY"), EV)
                .putExtra(Utils.prefixWithPackage("USER_ROLE"), role);
        Activity from = Robolectric.buildActivity(
                org.quavedex.touch2race.event.details.EventDetailsActivity.class, details).setup().get();
        idle();
        shadowOf(from).clickMenuItem(R.id.menu_race);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(EventProgressActivity.class.getName(), intent.getComponent().getClassName());
        EventProgressActivity activity = Robolectric.buildActivity(EventProgressActivity.class, intent)
                .setup().get();
        idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T tab(FragmentActivity activity, Class<T> type) {
        ViewPager pager = activity.findViewById(R.id.pager);
        androidx.fragment.app.FragmentPagerAdapter tabs = (androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter();
        for (int i = 0; i < tabs.getCount(); i++) {
            if (type.isInstance(tabs.getItem(i))) {
                pager.setCurrentItem(i, false);
                idle();
                return (T) tabs.getItem(i);
            }
        }
        throw new AssertionError("no tab " + type);
    }

    /**
     * Same reflective lookup as in the details tests; only the first ItemTouchHelper receives the
     * swipe, for the holder currently bound at position.
     */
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

    /**
     * Reads only attached children, in child order, so rows not laid out are missing. Every child
     * must contain the view id, or the text read throws a NullPointerException.
     */
    static List<String> names(RecyclerView list, int id) {
        idle();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            out.add(view.getText().toString());
        }
        return out;
    }

    /**
     * Depth-first: returns the first RecyclerView met, the root included, or null when there is
     * none.
     */
    static RecyclerView recycler(View root) {
        if (root instanceof RecyclerView) return (RecyclerView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = recycler(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static void idle() {
        // Five passes over the main looper's queue rather than one.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails the test unless the task has completed successfully by the end of the idle; a task
     * still running counts as a failure.
     */
    static <T> T await(Task<T> task) {
        idle();
        assertTrue(task.isSuccessful());
        return task.getResult();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * True when a shown TextView carries the string's exact text.
     */
    static boolean shows(Activity activity, int string) {
        return find(activity.getWindow().getDecorView(), activity.getString(string)) != null;
    }

    /**
     * Depth-first search for a shown TextView with exactly this text; returns the first one met,
     * or null.
     */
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
