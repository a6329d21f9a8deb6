package org.quavedex.touch2race.model;

import android.location.Location;

import com.google.firebase.Timestamp;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Single track point for a registration.
 */
@Getter
@Setter
@NoArgsConstructor
public class TrackPoint extends KeyedEntity {
    /**
     * Values for the point type field t.
     */
    public static final String CHECKPOINT="checkpoint";
    public static final String POSITION="position";
    public static final String LAP="lap";
    public static final String FINISH="finish";
    private Double lat;
    private Double lng;
    // time of the point
    private Timestamp lt;
    // point type, one of the constants above
    private String t;
    private String userId;
    private String comments;
    // altitude, bearing and speed
    private Double ev,brn,spd;

    /**
     * A null Location leaves every coordinate and motion field null. Bearing and speed are floats
     * in Location and are widened to double here.
     */
    public TrackPoint(Location location){
        if(location!=null) {
            lat = location.getLatitude();
            lng = location.getLongitude();
            ev = location.getAltitude();
            brn = (double)location.getBearing();
            spd = (double)location.getSpeed();
        }
    }
}
