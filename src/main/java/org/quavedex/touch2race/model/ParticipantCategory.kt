/*
 * Holds a participant category (name, ordering number, registration fee) on a keyed entity, and
 * lets Android pass it between components as a Parcelable. CREATOR rebuilds instances through the
 * protected Parcel constructor, which must read values in exactly the order writeToParcel writes
 * them. equals and hashCode combine the superclass result with all three fields.
 */
package org.quavedex.touch2race.model

import android.os.Parcel
import android.os.Parcelable

class ParticipantCategory() : KeyedEntity(), Parcelable {

    companion object {
        const val FD_NAME = "name"
        const val FD_SEQUENCE_NUM = "sequenceNum"
        const val FD_REGISTRATION_FEE = "registrationFee"

        @JvmField
        val CREATOR: Parcelable.Creator<ParticipantCategory> =
            object : Parcelable.Creator<ParticipantCategory> {
                override fun createFromParcel(source: Parcel): ParticipantCategory = ParticipantCategory(source)
                override fun newArray(size: Int): Array<ParticipantCategory?> = arrayOfNulls(size)
            }
    }

    var name: String? = null

    var sequenceNum: Long? = null

    var registrationFee: Double? = null

    /**
     * Mirrors writeToParcel. The leading string goes to key(), then name is read. Each nullable
     * number follows a flag byte, where 1 means a value follows and 0 means null, so a fee of 12.5
     * arrives as flag 1 plus a serialized Double.
     */
    @Suppress("unused")
    protected constructor(source: Parcel) : this() {
        super.key(source.readString())
        name = source.readString()
        if (source.readByte() == 1.toByte()) {
            sequenceNum = source.readLong()
        }
        if (source.readByte() == 1.toByte()) {
            registrationFee = source.readSerializable() as Double?
        }
    }

    /**
     * A null name yields an empty string rather than "null".
     */
    override fun toString(): String = name ?: ""

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as ParticipantCategory

        if (name != other.name) return false
        if (sequenceNum != other.sequenceNum) return false
        if (registrationFee != other.registrationFee) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (sequenceNum?.hashCode() ?: 0)
        result = 31 * result + (registrationFee?.hashCode() ?: 0)
        return result
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeString(name)
        // The local copy lets the mutable property smart-cast to Long.
        val sequenceNum = sequenceNum
        if (sequenceNum == null) {
            dest.writeByte(0)
        } else {
            dest.writeByte(1)
            dest.writeLong(sequenceNum)
        }
        val registrationFee = registrationFee
        if (registrationFee == null) {
            dest.writeByte(0)
        } else {
            dest.writeByte(1)
            dest.writeSerializable(registrationFee)
        }
    }
}
