/*
 * Rule checks on the model classes: Result's time formatting and finish-minus-start arithmetic,
 * RoleTypes team membership, EventTypes ordering, and the Parcel round trip of Event. Robolectric
 * provides the Android Parcel and the app resources.
 */
package org.quavedex.touch2race.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;


import com.google.firebase.Timestamp;
import com.google.firebase.firestore.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quavedex.touch2race.model.types.EventTypes;
import org.quavedex.touch2race.model.types.RoleTypes;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Below an hour the format is minutes and seconds, so 65,000 ms gives 01:05. From one hour an
     * unpadded hour field appears, so 3,600,000 ms gives 1:00:00. Past a day a leading day count
     * is added, so 90,000,000 ms, which is 25 hours, gives 1 1:00:00. Null formats to null.
     */
    @Test
    public void formatTimeUsesMinutesHoursAndDays() {
        assertNull(Result.formatTime(null));
        assertEquals("01:05", Result.formatTime(65_000L));
        assertEquals("1:00:00", Result.formatTime(3_600_000L));
        assertEquals("1 1:00:00", Result.formatTime(90_000_000L));
    }

    /**
     * 1,061,400 - 1,000,000 = 61,400 ms, which is 61 whole seconds; a 1,999 ms difference gives 1.
     */
    @Test
    public void resultTimeIsFinishLessStart() {
        Racer racer = new Racer();
        racer.setStartTime(new Timestamp(new Date(1_000_000L)));
        racer.setFinishTime(new Timestamp(new Date(1_061_400L)));
        Result result = new Result(racer);
        assertEquals(Long.valueOf(61_400L), result.getTime());
        assertEquals(61L, result.getSeconds());
        // Whole seconds are rounded down.
        racer.setFinishTime(new Timestamp(new Date(1_001_999L)));
        assertEquals(1L, new Result(racer).getSeconds());
    }

    /**
     * A null role is not a team member either.
     */
    @Test
    public void onlyOwnerAndRaceTeamAreTeamMembers() {
        assertTrue(RoleTypes.isTeamMember(RoleTypes.OWNER));
        assertTrue(RoleTypes.isTeamMember(RoleTypes.RACETEAM));
        assertFalse(RoleTypes.isTeamMember(RoleTypes.PARTICIPANT));
        assertFalse(RoleTypes.isTeamMember(null));
    }

    /**
     * Three types are read from the app resources, time trial first, with its description taken
     * from the test's default strings.
     */
    @Test
    public void eventTypesListTimeTrialFirst() {
        List<EventTypes.EventType> types = EventTypes.toList(RuntimeEnvironment.getApplication());
        assertEquals(3, types.size());
        assertEquals(EventTypes.TIME_TRIAL, types.get(0).getEventTypeId());
        assertEquals("Time trial", types.get(0).getDescription());
    }

    @Test
    public void eventSurvivesAParcel() {
        Event event = new Event("Hill climb", "Up the hill", new Timestamp(new Date(5_000L)),
                new GeoPoint(48.1, 17.1));
        Parcel parcel = Parcel.obtain();
        event.writeToParcel(parcel, 0);
        // Rewinds the parcel to position 0 so CREATOR reads from the first written value rather
        // than from the end of the data.
        parcel.setDataPosition(0);
        Event copy = Event.CREATOR.createFromParcel(parcel);
        assertEquals("Hill climb", copy.getTitle());
        assertEquals(new Timestamp(new Date(5_000L)), copy.getStartAt());
        assertEquals(new GeoPoint(48.1, 17.1), copy.getLocation());
    }
}
