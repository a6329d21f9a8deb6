/*
 * Plain data holder for a subscription record on a keyed entity. period defaults to the ISO-8601
 * duration "P1Y" (one year) and source defaults to SRC_PLAY.
 */
package org.quavedex.touch2race.model

import com.google.firebase.Timestamp

class Subscription : KeyedEntity() {

    companion object {
        @Suppress("unused")
        const val SRC_PLAY = "play"
        const val SRC_APPLE = "apple_store"
        const val SRC_STRIPE = "stripe"
    }

    var id: String? = null

    @Suppress("unused")
    var fromDate: Timestamp? = null

    var period: String = "P1Y"

    var source: String? = SRC_PLAY

    @Suppress("unused")
    var thruDate: Timestamp? = null
}
