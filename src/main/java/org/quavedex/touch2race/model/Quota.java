/*
 * Holds how many results a user may access and parcels that one number. A Quota built with the
 * no-argument constructor takes the "free_quota" remote config value, while a Quota rebuilt from a
 * parcel takes the parcelled value instead.
 */
package org.quavedex.touch2race.model;

import android.os.Parcel;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import lombok.Getter;
import lombok.Setter;

/**
 * Number of results a user may access; defaults to the "free_quota" remote config value.
 */
@Getter
@Setter
public class Quota extends KeyedEntity {
    public static final Long INFINITE_ALLOWED = 999999L;

    private Long resultsAllowed;

    public Quota(){
        // getLong gives 0 when the key has no value, so a config with nothing set yields a quota
        // of 0.
        resultsAllowed=FirebaseRemoteConfig.getInstance().getLong("free_quota");
    }


    protected Quota(Parcel in) {
        // A leading 0 byte marks null; otherwise the long follows, mirroring writeToParcel.
        if (in.readByte() == 0) {
            resultsAllowed = null;
        } else {
            resultsAllowed = in.readLong();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (resultsAllowed == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(resultsAllowed);
        }
    }

    public static final Creator<Quota> CREATOR = new Creator<Quota>() {
        @Override
        public Quota createFromParcel(Parcel in) {
            return new Quota(in);
        }

        @Override
        public Quota[] newArray(int size) {
            return new Quota[size];
        }
    };
}
