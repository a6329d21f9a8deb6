/*
 * Adds an optional GeoPoint position to a keyed entity; the position can be given as latitude and
 * longitude numbers, a maps LatLng, or a GeoPoint directly. Parceling writes the key first through
 * the parent, then the position as a two-element array or null.
 */
package org.quavedex.touch2race.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.firestore.GeoPoint;

/**
 * An entity with a latitude, longitude position
 */
public class LocatedEntity extends KeyedEntity {
    private GeoPoint location;

    public LocatedEntity() {
    }

    /**
     * Unboxing a null lat or lon throws NullPointerException.
     */
    public LocatedEntity(final Double lat, final Double lon) {
        this.location = new GeoPoint(lat, lon);
    }

    public LocatedEntity(final LatLng location) {
        this.location = new GeoPoint(location.latitude, location.longitude);
    }

    public LocatedEntity(final GeoPoint location) {
        this.location = location;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public void setLocation(final GeoPoint location) {
        this.location = location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // The array order is latitude, then longitude, matching indexes 0 and 1 in the Parcel
        // constructor. writeValue tags the entry, so a null location is read back as null.
        dest.writeValue(location == null ? null : new double[]{location.getLatitude(), location.getLongitude()});
    }

    protected LocatedEntity(final Parcel in) {
        super(in);
        // GeoPoint is not Parcelable: the location travels as a latitude and longitude pair.
        double[] point = (double[]) in.readValue(null);
        this.location = point == null ? null : new GeoPoint(point[0], point[1]);
    }

    public static final Parcelable.Creator<LocatedEntity> CREATOR = new Parcelable.Creator<LocatedEntity>() {
        @Override
        public LocatedEntity createFromParcel(final Parcel source) {
            return new LocatedEntity(source);
        }

        @Override
        public LocatedEntity[] newArray(final int size) {
            return new LocatedEntity[size];
        }
    };
}
