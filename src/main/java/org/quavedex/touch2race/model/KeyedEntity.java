/*
 * Base entity whose identity is a single string key: equality and hash depend only on that key and
 * on the exact runtime class, and the key is the only state it parcels. toMap turns any instance
 * into a field map by reflection over the getters declared on its runtime class.
 */
package org.quavedex.touch2race.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents an entity identified by its key
 */
public class KeyedEntity implements Parcelable {
    /**
     * Read and written through key() and key(String) rather than a getter, so it never matches the
     * getter pattern and toMap leaves it out of the map.
     */
    private String key;

    public KeyedEntity() {
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof keeps a KeyedEntity unequal to any
        // subclass instance that has the same key.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final KeyedEntity that = (KeyedEntity) o;

        return key != null ? key.equals(that.key) : that.key == null;

    }

    @Override
    public int hashCode() {
        return key != null ? key.hashCode() : 0;
    }

    public String key() {
        return key;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> fieldMap = new HashMap<>();
        // getDeclaredMethods returns only methods declared on the runtime class, not inherited
        // ones. For a RaceEvent the map therefore holds type and sequenceNum but not Geofence's
        // radius or LocatedEntity's location.
        for (final Method method : getClass().getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers()) // public method
                    && (method.getParameterTypes().length == 0) // without parameters
                    && (method.getReturnType() != void.class) // returns non-void
                    && (method.getName().matches("^(get|is).+"))) { // match getX or isLikeThis
                // For example, getGpsOn becomes "GpsOn" and then "gpsOn". The .+ in the pattern
                // leaves at least one character, so charAt(0) cannot fail.
                final String fieldName = method.getName().replaceAll("^(get|is)", "");
                final String firstLetterLc = Character.toLowerCase(fieldName.charAt(0)) + (fieldName.length() > 1 ? fieldName.substring(1) : "");
                Object fieldValue = null;
                // A getter that throws yields a null entry under its name instead of aborting the
                // whole map.
                try {
                    fieldValue = method.invoke(this);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    //null if any exception
                }
                fieldMap.put(firstLetterLc, fieldValue);
            }
        }
        return fieldMap;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.key);
    }

    protected KeyedEntity(final Parcel in) {
        this.key = in.readString();
    }

    public void key(final String key) {
        this.key = key;
    }

    public static final Parcelable.Creator<KeyedEntity> CREATOR = new Parcelable.Creator<KeyedEntity>() {
        @Override
        public KeyedEntity createFromParcel(final Parcel source) {
            return new KeyedEntity(source);
        }

        @Override
        public KeyedEntity[] newArray(final int size) {
            return new KeyedEntity[size];
        }
    };
}
