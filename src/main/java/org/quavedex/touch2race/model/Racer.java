/*
 * Participant record holding identity, category, timing, stage and photo details on top of the
 * inherited key. Firestore field names are kept as constants. The deprecated string sequence
 * fields still take part in equality, hashing and parceling, so equals, hashCode, writeToParcel
 * and the Parcel constructor all have to be changed together when a field is added.
 */
package org.quavedex.touch2race.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.Timestamp;

public class Racer extends KeyedEntity {
    /**
     * Rebuilds through the protected Parcel constructor, so a Racer parcel has to be read with
     * this creator to recover anything past the key.
     */
    public static final Parcelable.Creator<Racer> CREATOR = new Parcelable.Creator<Racer>() {
        @Override
        public Racer createFromParcel(Parcel source) {
            return new Racer(source);
        }

        @Override
        public Racer[] newArray(int size) {
            return new Racer[size];
        }
    };
    //racer states (location)
    public static String STAGE_START = "START";
    public static String STAGE_FINISHED = "FINISHED";
    public static String STAGE_DISTANCE = "DISTANCE";

    //Firestore fields
    public static String FD_SEQUENCE_NUM = "sequenceNum";
    /**
     * Like FD_SEQUENCE_NUM above, each value matches the key toMap derives from the matching
     * getter; for example, getOrderByTime gives "orderByTime" and getSlotNum gives "slotNum".
     */
    public static String FD_PHOTO_URL = "photoUrl";
    public static String FD_STAGE = "stage";
    public static String FD_START_TIME = "startTime";
    public static String FD_FINISH_TIME = "finishTime";
    public static String FD_ORDER_BY_TIME = "orderByTime";
    public static String FD_CATEGORY_ID = "categoryId";
    public static String FD_SLOT = "slotNum";
    public static String FD_SEQUENCE_START = "sequenceStart";
    public static String FD_SEQUENCE_ACTIVE = "sequenceActive";


    /**
     * Deprecated, but still compared in equals, hashed and parceled like any other field. Because
     * a new Racer starts with these strings rather than null, two fresh Racers with the same key
     * compare equal.
     */
    @Deprecated
    private String sequence = "_o_";
    @Deprecated
    private String sequenceStart = "1_";
    @Deprecated
    private String sequenceActive = "_o_";
    private Long sequenceNum;
    private String stage;
    private String name;

    @Deprecated
    public String getSequence() {
        return sequence;
    }

    @Deprecated
    public String getSequenceStart() {
        return sequenceStart;
    }

    @Deprecated
    public String getSequenceActive() {
        return sequenceActive;
    }

    public String getStage() {
        return stage;
    }

    public Long getSequenceNum() {
        return sequenceNum;
    }

    public void setSequenceNum(Long sequenceNum) {
        this.sequenceNum = sequenceNum;
    }

    private Timestamp finishTime;
    private Boolean female;
    private Timestamp startTime;
    private String photoUrl;
    private Long bib;
    private String categoryId;
    private Long orderByTime;
    private Boolean confirmed;

    private Long slotNum;
    private String birthDate;
    private Boolean gpsOn;

    /**
     * Leaves every field null except the three deprecated strings, which keep their defaults;
     * getGpsOn still reports false.
     */
    public Racer() {
    }


    public Long getBib() {
        return bib;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public Boolean getFemale() {
        return female;
    }

    public Timestamp getFinishTime() {
        return finishTime;
    }

    /**
     * Reports a stored null as false, so callers and toMap never see null here. equals and the
     * Parcel still treat gpsOn as three-state, so a Racer with gpsOn unset is not equal to one
     * with gpsOn false, even though both report false.
     */
    public Boolean getGpsOn() {
        return gpsOn != null && gpsOn;
    }

    public String getName() {
        return name;
    }

    public Long getOrderByTime() {
        return orderByTime;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public Long getSlotNum() {
        return slotNum;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public void setBib(final Long bib) {
        this.bib = bib;
    }

    public void setBirthDate(final String birthDate) {
        this.birthDate = birthDate;
    }

    public void setCategoryId(final String categoryId) {
        this.categoryId = categoryId;
    }

    public void setConfirmed(final Boolean confirmed) {
        this.confirmed = confirmed;
    }

    public void setFemale(final Boolean female) {
        this.female = female;
    }

    public void setFinishTime(final Timestamp finishTime) {
        this.finishTime = finishTime;
    }

    public void setGpsOn(final Boolean gpsOn) {
        this.gpsOn = gpsOn;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setOrderByTime(final Long orderByTime) {
        this.orderByTime = orderByTime;
    }

    public void setPhotoUrl(final String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setSlotNum(final Long slotNum) {
        this.slotNum = slotNum;
    }

    public void setStartTime(final Timestamp startTime) {
        this.startTime = startTime;
    }

    @Deprecated
    public void setSequence(final String sequence) {
        this.sequence = sequence;
    }

    @Deprecated
    public void setSequenceStart(final String sequenceStart) {
        this.sequenceStart = sequenceStart;
    }

    @Deprecated
    public void setSequenceActive(final String sequenceActive) {
        this.sequenceActive = sequenceActive;
    }

    public void setStage(final String stage) {
        this.stage = stage;
    }

    /**
     * Checking against Racer.class instead of getClass() means an instance of any subclass is
     * equal only to itself.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || Racer.class != o.getClass()) {
            return false;
        }
        // super.equals compares keys, so Racers with identical data but different keys are
        // unequal.
        if (!super.equals(o)) {
            return false;
        }

        final Racer racer = (Racer) o;

        if (name != null ? !name.equals(racer.name) : racer.name != null) {
            return false;
        }
        if (confirmed != null ? !confirmed.equals(racer.confirmed) : racer.confirmed != null) {
            return false;
        }
        if (categoryId != null ? !categoryId.equals(racer.categoryId) : racer.categoryId != null) {
            return false;
        }
        if (female != null ? !female.equals(racer.female) : racer.female != null) {
            return false;
        }
        if (gpsOn != null ? !gpsOn.equals(racer.gpsOn) : racer.gpsOn != null) {
            return false;
        }
        if (birthDate != null ? !birthDate.equals(racer.birthDate) : racer.birthDate != null) {
            return false;
        }
        if (bib != null ? !bib.equals(racer.bib) : racer.bib != null) {
            return false;
        }
        if (startTime != null ? !startTime.equals(racer.startTime) : racer.startTime != null) {
            return false;
        }
        if (finishTime != null ? !finishTime.equals(racer.finishTime) : racer.finishTime != null) {
            return false;
        }
        if (orderByTime != null ? !orderByTime.equals(racer.orderByTime) : racer.orderByTime != null) {
            return false;
        }
        if (sequence != null ? !sequence.equals(racer.sequence) : racer.sequence != null) {
            return false;
        }
        if (sequenceStart != null ? !sequenceStart.equals(racer.sequenceStart) : racer.sequenceStart != null) {
            return false;
        }
        if (stage != null ? !stage.equals(racer.stage) : racer.stage != null) {
            return false;
        }
        if (sequenceNum != null ? !sequenceNum.equals(racer.sequenceNum) : racer.sequenceNum != null) {
            return false;
        }
        if (slotNum != null ? !slotNum.equals(racer.slotNum) : racer.slotNum != null) {
            return false;
        }
        if (photoUrl != null ? !photoUrl.equals(racer.photoUrl) : racer.photoUrl != null) {
            return false;
        }
        return sequenceActive != null ? sequenceActive.equals(racer.sequenceActive) : racer.sequenceActive == null;

    }

    /**
     * Mixes the key's hash with every field that equals compares, using a multiply-by-31 chain
     * with 0 for null, so equal Racers hash the same. A field added to equals has to be added here
     * too.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (confirmed != null ? confirmed.hashCode() : 0);
        result = 31 * result + (categoryId != null ? categoryId.hashCode() : 0);
        result = 31 * result + (female != null ? female.hashCode() : 0);
        result = 31 * result + (gpsOn != null ? gpsOn.hashCode() : 0);
        result = 31 * result + (birthDate != null ? birthDate.hashCode() : 0);
        result = 31 * result + (bib != null ? bib.hashCode() : 0);
        result = 31 * result + (startTime != null ? startTime.hashCode() : 0);
        result = 31 * result + (finishTime != null ? finishTime.hashCode() : 0);
        result = 31 * result + (orderByTime != null ? orderByTime.hashCode() : 0);
        result = 31 * result + (sequence != null ? sequence.hashCode() : 0);
        result = 31 * result + (sequenceStart != null ? sequenceStart.hashCode() : 0);
        result = 31 * result + (sequenceActive != null ? sequenceActive.hashCode() : 0);
        result = 31 * result + (stage != null ? stage.hashCode() : 0);
        result = 31 * result + (sequenceNum != null ? sequenceNum.hashCode() : 0);
        result = 31 * result + (slotNum != null ? slotNum.hashCode() : 0);
        result = 31 * result + (photoUrl != null ? photoUrl.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The layout in order is key, name, confirmed, categoryId, female, birthDate, bib, startTime,
     * finishTime, orderByTime, gpsOn, the three deprecated strings, stage, sequenceNum, slotNum
     * and photoUrl. The Parcel constructor has to read in exactly this order.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.name);
        if (this.confirmed == null) {
            // A nullable Boolean takes one three-state byte: 0 for false, 1 for true and 2 for
            // null.
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (this.confirmed ? 1 : 0));
        }
        dest.writeString(this.categoryId);
        if (this.female == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (this.female ? 1 : 0));
        }
        dest.writeString(this.birthDate);
        // A nullable Long instead gets a 0/1 presence byte, followed by the long only when it is
        // present.
        if (this.bib == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.bib);
        }
        dest.writeValue(this.startTime);
        dest.writeValue(this.finishTime);
        if (this.orderByTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.orderByTime);
        }
        if (this.gpsOn == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (this.gpsOn ? 1 : 0));
        }
        dest.writeString(this.sequence);
        dest.writeString(this.sequenceStart);
        dest.writeString(this.sequenceActive);
        dest.writeString(this.stage);
        if (this.sequenceNum == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.sequenceNum);
        }
        if (this.slotNum == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.slotNum);
        }
        dest.writeString(this.photoUrl);
    }

    /**
     * super(in) consumes the key first; each remaining read then has to line up with the matching
     * write in writeToParcel.
     */
    protected Racer(final Parcel in) {
        super(in);
        this.name = in.readString();
        byte tmpConfirmed = in.readByte();
        // Byte 2 gives null, 0 gives false, and any other value gives true.
        this.confirmed = tmpConfirmed == 2 ? null : tmpConfirmed != 0;
        this.categoryId = in.readString();
        byte tmpFemale = in.readByte();
        this.female = tmpFemale == 2 ? null : tmpFemale != 0;
        this.birthDate = in.readString();
        this.bib = in.readByte() == 0 ? null : in.readLong();
        // The class loader lets readValue resolve the Timestamp type that writeValue tagged; a
        // null time comes back as null.
        this.startTime = (Timestamp) in.readValue(Timestamp.class.getClassLoader());
        this.finishTime = (Timestamp) in.readValue(Timestamp.class.getClassLoader());
        this.orderByTime = in.readByte() == 0 ? null : in.readLong();
        byte tmpGpsOn = in.readByte();
        this.gpsOn = tmpGpsOn == 2 ? null : tmpGpsOn != 0;
        // Field initializers have already run at this point, so the values read here, including
        // null, replace the "_o_" and "1_" defaults.
        this.sequence = in.readString();
        this.sequenceStart = in.readString();
        this.sequenceActive = in.readString();
        this.stage = in.readString();
        this.sequenceNum = in.readByte() == 0 ? null : in.readLong();
        this.slotNum = in.readByte() == 0 ? null : in.readLong();
        this.photoUrl = in.readString();
    }
}
