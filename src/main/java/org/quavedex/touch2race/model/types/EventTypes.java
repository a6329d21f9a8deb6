/*
 * Defines the event type ids and builds a localized list of them, each pairing an id with a label
 * read from string resources.
 */
package org.quavedex.touch2race.model.types;

import android.content.Context;

import androidx.annotation.NonNull;

import app.racetime.R;

import java.util.ArrayList;
import java.util.List;

public class EventTypes {
    public final static String MASS_START = "MASS_START";
    public final static String GROUP_START = "GROUP_START";
    public final static String TIME_TRIAL = "TIME_TRIAL";

    /**
     * Returns a new list in a fixed order (time trial, then mass start, then group start), with
     * labels resolved from the given Context's resources.
     */
    public static List<EventType> toList(@NonNull Context context){
        List<EventType> list = new ArrayList<>();
        list.add(new EventType(TIME_TRIAL, context.getResources().getString(R.string.et_time_trial )));
        list.add(new EventType(MASS_START, context.getResources().getString(R.string.et_mass_start )));
        list.add(new EventType(GROUP_START, context.getResources().getString(R.string.et_group_start )));
        return list;
    }

    public static class EventType {
        private String eventTypeId;
        private String description;

        public EventType(String eventTypeId, String description) {
            this.eventTypeId = eventTypeId;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public String getEventTypeId() {
            return eventTypeId;
        }

        /**
         * Returning the label lets widgets that render items through toString show the localized
         * text, while getEventTypeId keeps the stable id.
         */
        @NonNull
        @Override
        public String toString() {
            return description;
        }
    }
}
