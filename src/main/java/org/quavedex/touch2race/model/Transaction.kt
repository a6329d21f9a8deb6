/*
 * Plain data holder for a money movement on a keyed entity, linked to a participant and a parent,
 * with amount, date, intent, name and category.
 */
package org.quavedex.touch2race.model

import com.google.firebase.Timestamp

class Transaction : KeyedEntity() {

    companion object {
        @Suppress("unused")
        const val FD_PARTICIPANT = "participant"
        @Suppress("unused")
        const val FD_AMOUNT = "amount"
        @Suppress("unused")
        const val FD_TYPE = "type"
        @Suppress("unused")
        const val FD_TRANSACTION_DATE = "transactionDate"
        /**
         * The constant's name differs from its stored value, so a new Transaction's type is
         * "PAYMENT" until it is set to RETURN.
         */
        const val CHARGE = "PAYMENT"
        const val RETURN = "RETURN"
    }

    var participant: String? = null

    var parent: String? = null

    var amount: Double? = null

    var type: String = CHARGE

    var transactionDate: Timestamp? = null

    var intent: String? = null

    var name: String? = null

    var category: String? = null
}
