/*
 * Geofence tagged with a type string and an optional sequence number. START, CHECKPOINT and FINISH
 * are the provided type values, but setType accepts any string. The parcel layout appends type and
 * sequence number after the Geofence data, and the private Parcel constructor is reachable only
 * through CREATOR.
 */
package org.quavedex.touch2race.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a race event such as the start or the finish line
 */
public class RaceEvent extends Geofence {
    /**
     * Matches the key that toMap derives from getSequenceNum.
     */
    public static final String FD_SEQUENCE_NUM = "sequenceNum";
    public static final Parcelable.Creator<RaceEvent> CREATOR = new Parcelable.Creator<RaceEvent>() {
        @Override
        public RaceEvent createFromParcel(Parcel source) {
            return new RaceEvent(source);
        }

        @Override
        public RaceEvent[] newArray(int size) {
            return new RaceEvent[size];
        }
    };
    public final static String START = "start";
    public final static String CHECKPOINT = "checkpoint";
    public final static String FINISH = "finish";
    private String type;
    private Long sequenceNum;

    public Long getSequenceNum() {
        return sequenceNum;
    }

    public String getType() {
        return type;
    }

    public void setSequenceNum(Long sequenceNum) {
        this.sequenceNum = sequenceNum;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.type);
        // A 0 or 1 presence byte goes before the long and is mirrored by the last read in the
        // Parcel constructor. A new field must be appended to both methods in the same position.
        if (sequenceNum == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.sequenceNum);
        }
    }

    public RaceEvent() {
    }

    private RaceEvent(Parcel in) {
        super(in);
        this.type = in.readString();
        this.sequenceNum = in.readByte() == 0 ? null : in.readLong();
    }


}
