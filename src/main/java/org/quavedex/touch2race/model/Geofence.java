/*
 * Circular area made of a location inherited from LocatedEntity and a radius that starts at 100
 * unless replaced. It can be built from a field map or read back from a Parcel, where its own
 * radius data follows the parent's key and location.
 */
package org.quavedex.touch2race.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.firestore.GeoPoint;

import java.util.Map;

public class Geofence extends LocatedEntity {

    private Long radius = 100L;

    public Geofence() {
    }

    /**
     * A location value that is not a GeoPoint, or a radius that is not a Long, throws
     * ClassCastException. A missing radius key leaves radius null, overriding the default of 100.
     */
    public Geofence(final Map<String, Object> map) {
        super((GeoPoint) map.get("location"));
        this.radius = (Long) map.get("radius");
    }

    public Long getRadius() {
        return radius;
    }

    public void setRadius(final Long radius) {
        this.radius = radius;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // A presence byte comes before the value so that a null radius survives the round trip;
        // the Parcel constructor reads them in this same order.
        if (this.radius == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.radius);
        }
    }

    protected Geofence(final Parcel in) {
        super(in);
        this.radius = in.readByte() == 0 ? null : in.readLong();
    }

    public static final Parcelable.Creator<Geofence> CREATOR = new Parcelable.Creator<Geofence>() {
        @Override
        public Geofence createFromParcel(final Parcel source) {
            return new Geofence(source);
        }

        @Override
        public Geofence[] newArray(final int size) {
            return new Geofence[size];
        }
    };
}
