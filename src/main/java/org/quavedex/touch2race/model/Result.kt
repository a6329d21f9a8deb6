/*
 * Represents one racer's result: bib, name, start and finish timestamps, elapsed milliseconds,
 * status code and category. Elapsed time is recomputed from the two timestamps whenever finishTime
 * is set and at the end of each constructor, so a stored time survives only while a timestamp is
 * missing. formatTime turns a millisecond duration into display text.
 */
package org.quavedex.touch2race.model

import com.google.firebase.Timestamp
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Result : KeyedEntity {

    companion object {
        const val FD_STATUS = "status"
        const val STATUS_DQ = "DQ"
        const val STATUS_DNF = "DNF"
        const val STATUS_DNS = "DNS"
        /**
         * MAX_MINUTES is 59:59 (3,599,000 ms); anything longer needs an hour field. MAX_HOURS is
         * 23:59:59 (86,399,000 ms), so MAX_HOURS + 1 is one day.
         */
        private const val MAX_MINUTES = 60 * 60 * 1000L - 1000L
        private const val MAX_HOURS = 24 * 60 * 60 * 1000L - 1000L

        /**
         * Formats the duration as a GMT time of day, so the epoch offset reads as elapsed time.
         * For example, 754,000 gives "12:34" and 3,723,000 gives "1:02:03". 90,061,000 gets a
         * day-count prefix, giving "1 1:01:01".
         */
        @JvmStatic
        fun formatTime(time: Long?): String? {

            if (time == null) {
                return null
            }

            val sb = StringBuilder()

            if (time > MAX_HOURS) {
                sb.append(time / (MAX_HOURS + 1))
                sb.append(" ")
            }

            val timeFormatter = if (time > MAX_MINUTES) {
                SimpleDateFormat("H:mm:ss", Locale.getDefault())
            } else {
                SimpleDateFormat("mm:ss", Locale.getDefault())
            }

            timeFormatter.timeZone = TimeZone.getTimeZone("GMT+0")
            sb.append(timeFormatter.format(Date(time)))

            return sb.toString()
        }
    }

    var bib: Long? = null

    var name: String? = null

    var startTime: Timestamp? = null

    /**
     * Setting this overwrites time whenever startTime is also present.
     */
    var finishTime: Timestamp? = null
        set(value) {
            field = value
            calculateDifference()
        }

    var split: Long? = null

    var time: Long? = null

    var status: String? = null

    var categoryId: String? = null

    @Suppress("unused")
    constructor() : super()

    constructor(racer: Racer?) : super() {
        requireNotNull(racer)
        name = racer.name
        bib = racer.bib
        startTime = racer.startTime
        finishTime = racer.finishTime
        categoryId = racer.categoryId
        calculateDifference()
    }

    /**
     * Each cast throws if the map value has another type. The final calculateDifference matters
     * because time is assigned after finishTime, so it puts the timestamp difference back over the
     * stored time. status and categoryId are not read.
     */
    constructor(item: Map<String, Any?>?) : super() {
        if (item != null) {
            name = item["name"] as String?
            bib = item["bib"] as Long?
            startTime = item["startTime"] as Timestamp?
            finishTime = item["finishTime"] as Timestamp?
            time = item["time"] as Long?
            calculateDifference()
        }
    }

    private fun calculateDifference() {
        val start = startTime
        val finish = finishTime
        if (start != null && finish != null) {
            val startCal = Calendar.getInstance()
            startCal.time = start.toDate()
            val finishCal = Calendar.getInstance()
            finishCal.time = finish.toDate()
            time = finishCal.timeInMillis - startCal.timeInMillis
        }
    }

    /**
     * status and the key stay unchanged. time ends as result.time because it is assigned after
     * finishTime's setter runs.
     */
    fun copy(result: Result) {
        name = result.name
        bib = result.bib
        startTime = result.startTime
        finishTime = result.finishTime
        split = result.split
        time = result.time
        categoryId = result.categoryId
    }

    /**
     * Returns whole seconds truncated toward zero, so 12,999 ms gives 12; a null time gives 0.
     */
    val seconds: Long
        get() {
            val timeVal = time
            return if (timeVal == null) {
                0L
            } else {
                BigDecimal.valueOf(timeVal).divide(BigDecimal.valueOf(1000), java.math.RoundingMode.DOWN).toLong()
            }
        }
}
