/*
 * Holds one race event's details and carries them across Android components as a Parcelable. Plain
 * getters and setters hold the fields. The parcel constructor reads the fields in exactly the
 * order writeToParcel writes them, after the base class handles its own part, and CREATOR is how
 * Android reaches that constructor. The GPS helper, virtual and slotted getters turn an unset flag
 * into false, while getIsPublic can return null.
 */
package org.quavedex.touch2race.model;

import android.os.Parcel;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.GeoPoint;

/**
 * A race event with its schedule, location and feature flags.
 */
public class Event extends KeyedEntity {

    /**
     * Each FD_ constant, and TIME_ZONE, holds the exact name of one of the private fields declared
     * below; renaming a field without its constant breaks that match.
     */
    public static final String FD_ID = "id";
    public static final String FD_ENBLE_VIRTUAL = "enableVirtual";
    public static final String FD_ENBLE_GPS_HELPER = "enableGpsHelper";
    public static final String FD_ENBLE_SLOTS = "enableSlotted";
    public static final String FD_TITLE = "title";
    public static final String FD_CREATED_BY = "createdBy";
    public static final String FD_LOCATION = "location";
    public static final String FD_COUNTRY_CODE = "countryCode";
    public static final String FD_DESCRIPTION = "description";
    public static final String FD_EVENT_TYPE = "eventType";
    public static final String FD_DEEP_URL = "deepUrl";
    public static final String FD_IS_PUBLIC = "isPublic";
    public static final String FD_VALID_FROM = "validFrom";
    public static final String FD_VALID_THRU = "validThru";
    public static final String FD_START_AT = "startAt";
    public static final String FD_APPLICATION = "application";
    public static final String APPNAME_TOUCH2RACE = "touch2race";
    public static final String APPNAME_RACENOW = "racenow";
    public static final String TIME_ZONE = "timeZone";


    private String title;
    private String application;
    private GeoPoint location;
    private String countryCode;
    private Timestamp startAt;
    private String description;
    private String deepUrl;
    /**
     * id has no setter here and is not part of the parcel layout, so an Event rebuilt from a
     * parcel has a null id.
     */
    private String id;
    private Timestamp validFrom;
    private String eventType;
    private String createdBy;
    private Timestamp validThru;
    /**
     * The flags are Boolean objects so they can stay unset, and the parcel layout keeps that third
     * state.
     */
    private Boolean enableVirtual;
    private Boolean enableSlotted;
    private String timeZone;
    private Boolean enableGpsHelper;
    private Boolean isPublic;


    /**
     *  Create basic event information
     */
    public Event(String title, String description, Timestamp startAt, GeoPoint location) {
        // Fields not passed here stay null, so the three flag getters return false and getIsPublic
        // returns null until they are set.
        this.title = title;
        this.location = location;
        this.startAt = startAt;
        this.description=description;

    }

    /**
     * Leaves every field null.
     */
    public Event(){}

    /**
     * Returns false for both null and FALSE, so callers never get null from this getter even
     * though the setter accepts null.
     */
    public Boolean getEnableGpsHelper() {
        return ((enableGpsHelper != null) && enableGpsHelper);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public GeoPoint getLocation() {
        return location;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public Timestamp getStartAt() {
        return startAt;
    }

    public void setStartAt(Timestamp startAt) {
        this.startAt = startAt;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Reads must match writeToParcel one for one, since a read out of place shifts every later
     * field; super(in) comes first because the writer calls super.writeToParcel before its own
     * fields.
     */
    protected Event(Parcel in) {
        super(in);
        title = in.readString();
        description = in.readString();
        startAt = (Timestamp) in.readValue(Timestamp.class.getClassLoader());
        eventType = in.readString();
        byte isPublicVal = in.readByte();
        // Byte 0x02 means null, 0x00 means false and any other byte means true; for example, 0x01
        // reads back as Boolean.TRUE.
        isPublic = isPublicVal == 0x02 ? null : isPublicVal != 0x00;
        // GeoPoint is not Parcelable: the location travels as a latitude and longitude pair.
        double[] point = (double[]) in.readValue(null);
        // point[0] is the latitude and point[1] the longitude, the order the writer puts them in.
        location = point == null ? null : new GeoPoint(point[0], point[1]);
        application = in.readString();
        byte enableGpsHelperVal = in.readByte();
        enableGpsHelper = enableGpsHelperVal == 0x02 ? null : enableGpsHelperVal != 0x00;
        deepUrl = in.readString();
        createdBy = in.readString();
        countryCode = in.readString();
        timeZone = in.readString();
        byte enableVirtualVal = in.readByte();
        enableVirtual = enableVirtualVal == 0x02 ? null : enableVirtualVal != 0x00;
        byte enableSlottedVal = in.readByte();
        enableSlotted = enableSlottedVal == 0x02 ? null : enableSlottedVal != 0x00;
        validFrom = (Timestamp) in.readValue(Timestamp.class.getClassLoader());
        validThru = (Timestamp) in.readValue(Timestamp.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeValue(startAt);
        dest.writeString(eventType);
        // Each flag takes one byte: 0x02 for null, 0x01 for true and 0x00 for false, which the
        // reader decodes back to the same three states.
        if (isPublic == null) {
            dest.writeByte((byte) (0x02));
        } else {
            dest.writeByte((byte) (isPublic ? 0x01 : 0x00));
        }
        // A null location writes a null value, which readValue returns as null, so the reader
        // skips building a GeoPoint.
        dest.writeValue(location == null ? null : new double[]{location.getLatitude(), location.getLongitude()});
        dest.writeString(application);
        if (enableGpsHelper == null) {
            dest.writeByte((byte) (0x02));
        } else {
            dest.writeByte((byte) (enableGpsHelper ? 0x01 : 0x00));
        }
        dest.writeString(deepUrl);
        dest.writeString(createdBy);
        dest.writeString(countryCode);
        dest.writeString(timeZone);
        if (enableVirtual == null) {
            dest.writeByte((byte) (0x02));
        } else {
            dest.writeByte((byte) (enableVirtual ? 0x01 : 0x00));
        }
        if (enableSlotted == null) {
            dest.writeByte((byte) (0x02));
        } else {
            dest.writeByte((byte) (enableSlotted ? 0x01 : 0x00));
        }
        // writeValue also handles null, so unset validity bounds come back as null.
        dest.writeValue(validFrom);
        dest.writeValue(validThru);
    }

    @Override
    public int describeContents() {
        // No file descriptors are in the flattened data, so no content flags are reported.
        return 0;
    }


    /**
     * Android uses CREATOR to rebuild Events from a parcel and to size arrays of them, so the
     * field must stay public, static and named CREATOR.
     */
    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getId() {
        return id;
    }

    /**
     * Unlike the flag getters, this returns the raw value, so it is null when the flag was never
     * set.
     */
    public Boolean getIsPublic() {
        return isPublic;
    }


    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public void setEnableGpsHelper(Boolean enableGpsHelper) {
        this.enableGpsHelper = enableGpsHelper;
    }

    public void setIsPublic(Boolean aPublic) {
        isPublic = aPublic;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }


    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getDeepUrl() {
        return deepUrl;
    }

    public void setDeepUrl(String deepUrl) {
        this.deepUrl = deepUrl;
    }

    public Timestamp getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Timestamp validFrom) {
        this.validFrom = validFrom;
    }

    public Timestamp getValidThru() {
        return validThru;
    }

    public void setValidThru(Timestamp validThru) {
        this.validThru = validThru;
    }

    /**
     * Null and false both give false here.
     */
    public Boolean getEnableVirtual() {
        return (enableVirtual != null) && enableVirtual;
    }

    public void setEnableVirtual(Boolean enableVirtual) {
        this.enableVirtual = enableVirtual;
    }

    /**
     * Like the other flag getters, this never returns null.
     */
    public Boolean getEnableSlotted() {
        return (enableSlotted != null) && enableSlotted;
    }

    public void setEnableSlotted(Boolean enableSlotted) {
        this.enableSlotted = enableSlotted;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
