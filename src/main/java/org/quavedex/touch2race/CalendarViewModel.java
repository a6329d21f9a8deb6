/*
 * Keeps one public Calendar in a ViewModel, taken from now and passed through
 * CalendarUtils.startOfDay.
 */
package org.quavedex.touch2race;

import androidx.lifecycle.ViewModel;

import java.util.Calendar;

import org.quavedex.touch2race.core.CalendarUtils;

public class CalendarViewModel extends ViewModel {

    public Calendar calendar = CalendarUtils.startOfDay(Calendar.getInstance());
}
