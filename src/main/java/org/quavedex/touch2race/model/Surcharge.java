/*
 * Describes an extra charge with its behaviour, message, amount, discount and currency, and
 * flattens it to a Parcel for passing between Android components. The parcel constructor reads the
 * same fields in the same order that writeToParcel writes them. Lombok generates the getters,
 * setters and no-argument constructor.
 */
package org.quavedex.touch2race.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.Timestamp;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@NoArgsConstructor
@Setter
public class Surcharge extends KeyedEntity implements Parcelable {

    public static final String FD_BEHAVIOUR = "behaviour";
    public static final String FD_CURRENCY_CODE = "currencyCode";
    public static final String FD_MESSAGE = "message";
    public static final String FD_AMOUNT = "amount";
    public static final String FD_DISCOUNT = "discount";
    public static final String FD_DISC_UNTIL = "discountUntil";

    /**
     * These are the allowed behaviour strings; DISABLED also serves as the default.
     */
    public static final String BHVR_MANDATORY = "MANDATORY";
    public static final String BHVR_OPTIONAL = "OPTIONAL";
    public static final String BHVR_DISABLED = "DISABLED";

    /**
     * The no-argument constructor keeps this DISABLED default, but the parcel constructor replaces
     * it with the parcelled string, which may be null.
     */
    private String behaviour = BHVR_DISABLED;
    private String message;
    private Double amount;

    private Integer discount;
    private Timestamp discountUntil;
    private String currencyCode;

    /**
     * Surcharge Parcel
     */
    protected Surcharge(Parcel in) {
        behaviour = in.readString();
        message = in.readString();
        // Byte 0 means the value was null, and byte 1 means a value follows; for example, 1 then
        // 12.5 restores an amount of 12.5.
        if (in.readByte() == 0) {
            amount = null;
        } else {
            amount = in.readDouble();
        }
        if (in.readByte() == 0) {
            discount = null;
        } else {
            discount = in.readInt();
        }
        discountUntil = (Timestamp) in.readValue(Timestamp.class.getClassLoader());
        currencyCode = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The presence bytes let amount and discount come back as null, not 0.
        dest.writeString(behaviour);
        dest.writeString(message);
        if (amount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(amount);
        }
        if (discount == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(discount);
        }

        // The Timestamp goes through writeValue, so a null discountUntil reads back as null.
        dest.writeValue(discountUntil);
        dest.writeString(currencyCode);
    }

    public static final Creator<Surcharge> CREATOR = new Creator<Surcharge>() {
        @Override
        public Surcharge createFromParcel(Parcel in) {
            return new Surcharge(in);
        }

        @Override
        public Surcharge[] newArray(int size) {
            return new Surcharge[size];
        }
    };
}
