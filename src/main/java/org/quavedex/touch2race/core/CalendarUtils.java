/*
 * Date helpers: day bounds of a Calendar, and turning a day-plus-slot index into a time of day in
 * fifteen-minute steps.
 */
package org.quavedex.touch2race.core;

import java.util.Calendar;
import java.util.Date;

public class CalendarUtils {

    /**
     * Changes the given Calendar in place and returns that same object, unlike startOfDay.
     */
    public static Calendar endOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return calendar;
    }

    /**
     * Works on a clone, so the caller's Calendar is left unchanged.
     */
    public static Calendar startOfDay(Calendar calendar) {
        Calendar start = (Calendar) calendar.clone();

        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        return start;
    }

    public static Calendar slotToCalendar(Date date, Integer slot) {
        // There are 96 slots per day, each 15 minutes long. For example, slot 100 gives offset 1
        // and minuteSlot 4, so the result is 01:00 on the day after date.
        int offset = slot / 96;
        int minuteSlot = slot % 96;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        calendar = startOfDay(calendar);
        calendar.add(Calendar.DAY_OF_YEAR, offset);
        calendar.add(Calendar.MINUTE, minuteSlot * 15);
        return calendar;
    }
}
