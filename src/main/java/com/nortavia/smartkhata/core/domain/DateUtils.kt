/*
 * Builds and checks calendar dates held as zero-padded yyyy-MM-dd strings. todayLocalDate formats
 * in the device's default time zone and is the default bound for isValidLocalDate, while
 * localDateToEpochMs parses in UTC. Each call creates its own SimpleDateFormat rather than sharing
 * one.
 */
package com.nortavia.smartkhata.core.domain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtils {

    /**
     * Set to false by default: blocks future-dated entries (YYYY-MM-DD > today local).
     */
    const val ALLOW_FUTURE_ENTRY_DATES = false

    /**
     * Checks only the shape and the month and day ranges, so 2023-02-30 passes here and is then
     * rejected by the strict non-lenient parse below.
     */
    private val isoRegex = Regex("""^\d{4}-(0[1-9]|1[0-2])-(0[1-9]|[12]\d|3[01])$""")

    fun todayLocalDate(nowMs: Long = System.currentTimeMillis()): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return sdf.format(Date(nowMs))
    }

    fun currentYearMonth(nowMs: Long = System.currentTimeMillis()): String {
        val sdf = SimpleDateFormat("yyyy-MM", Locale.US)
        return sdf.format(Date(nowMs))
    }

    fun isValidLocalDate(dateStr: String?, todayStr: String = todayLocalDate()): Boolean {
        if (dateStr.isNullOrBlank()) return false
        val trimmed = dateStr.trim()
        if (!isoRegex.matches(trimmed)) return false

        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            sdf.isLenient = false
            sdf.parse(trimmed) ?: return false
            if (!ALLOW_FUTURE_ENTRY_DATES) {
                // YYYY-MM-DD string comparison is chronologically correct
                trimmed <= todayStr
            } else {
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns midnight UTC of the given date, e.g. 1970-01-02 gives 86400000; an unparseable
     * string falls back to the current time instead of throwing.
     */
    fun localDateToEpochMs(dateStr: String): Long {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            sdf.isLenient = false
            sdf.parse(dateStr.trim())?.time ?: System.currentTimeMillis()
        } catch (e: Exception) {
            System.currentTimeMillis()
        }
    }
}
