package com.nortavia.smartkhata.core.domain

import kotlin.math.abs

/**
 * MoneyPaisa — Zero-float financial type utility.
 * Amounts are handled as integer Paisa (Long).
 */
object MoneyPaisa {

    const val PAISA_PER_RUPEE: Long = 100L

    // Prevent amounts beyond Rs 999,999,999.00
    const val MAX_ENTRY_PAISA = 99999999900L

    /**
     * Safely parses a string rupee input into exact Paisa (Long) without binary float drift.
     * Accepts "100", "100.5", "100.50".
     * Rejects format errors, zero/negative inputs, and inputs exceeding 10 whole rupee digits.
     */
    fun parseRupeesToPaisa(raw: String?): Long? {
        if (raw == null) return null
        // "Rs" and commas are removed wherever they appear, ignoring case. For example, "Rs
        // 1,250.5" becomes "1250.5", which gives 125050.
        val cleaned = raw.trim()
            .replace(",", "")
            .replace("Rs", "", ignoreCase = true)
            .trim()

        if (cleaned.isEmpty()) return null
        if (cleaned.startsWith("-")) return null // Ledger entries must be strictly positive

        val parts = cleaned.split('.')
        if (parts.size > 2) return null

        // An empty whole part counts as zero, so ".5" parses to 50 paisa.
        val wholePartStr = if (parts[0].isEmpty()) "0" else parts[0]
        if (!wholePartStr.all { it.isDigit() }) return null
        // With at most 10 digits, wholeRupees * 100 stays far inside Long range. MAX_ENTRY_PAISA
        // then sets the real cap.
        if (wholePartStr.length > 10) return null // Max 10 digits for whole amounts

        val wholeRupees = wholePartStr.toLongOrNull() ?: return null

        val fracPaisa = if (parts.size == 2) {
            val fracStr = parts[1]
            if (fracStr.isEmpty()) return null
            if (!fracStr.all { it.isDigit() }) return null
            if (fracStr.length > 2) return null // Max 2 decimal digits for Paisa precision

            when (fracStr.length) {
                // A single fractional digit means tenths of a rupee, so it is scaled by 10.
                1 -> (fracStr.toLongOrNull() ?: return null) * 10L // e.g. 5 -> 50 paisa
                else -> fracStr.toLongOrNull() ?: return null
            }
        } else {
            0L
        }

        val totalPaisa = Math.addExact(Math.multiplyExact(wholeRupees, PAISA_PER_RUPEE), fracPaisa)
        // This rejects zero values such as "0.00" and anything above Rs 999,999,999.00.
        if (totalPaisa <= 0L || totalPaisa > MAX_ENTRY_PAISA) return null

        return totalPaisa
    }

    /**
     * Formats an integer paisa value to a human-readable Pakistani Rupee string.
     * e.g. 1250 -> "Rs 12.50", 40000 -> "Rs 400"
     */
    fun formatPkr(paisa: Long, includePrefix: Boolean = true): String {
        val isNegative = paisa < 0
        // Long.MIN_VALUE has no positive Long, so it is clamped to Long.MAX_VALUE to keep abs from
        // overflowing.
        val absPaisa = if (paisa == Long.MIN_VALUE) Long.MAX_VALUE else abs(paisa)

        val rupees = absPaisa / PAISA_PER_RUPEE
        val remPaisa = absPaisa % PAISA_PER_RUPEE

        val formattedRupees = formatWithCommas(rupees)
        // Whole rupees omit the fraction. Otherwise the fraction always has two digits, so 1205
        // becomes "Rs 12.05".
        val fracPart = if (remPaisa > 0) {
            ".${remPaisa.toString().padStart(2, '0')}"
        } else {
            ""
        }

        // The sign goes before the prefix, so -1250 becomes "-Rs 12.50".
        val sign = if (isNegative) "-" else ""
        val prefix = if (includePrefix) "Rs " else ""

        return "$sign$prefix$formattedRupees$fracPart"
    }

    /**
     * Formats an integer paisa into a plain input-ready string without commas.
     * e.g. 40000 -> "400", 1250 -> "12.50"
     */
    fun toPlainInputString(paisa: Long): String {
        // The sign is dropped, so only the magnitude is returned.
        val absPaisa = abs(paisa)
        val rupees = absPaisa / PAISA_PER_RUPEE
        val remPaisa = absPaisa % PAISA_PER_RUPEE

        return if (remPaisa == 0L) {
            rupees.toString()
        } else {
            "$rupees.${remPaisa.toString().padStart(2, '0')}"
        }
    }

    /**
     * Groups digits with commas for thousand separators (e.g. 1,250,000).
     */
    private fun formatWithCommas(value: Long): String {
        val s = value.toString()
        if (s.length <= 3) return s

        val sb = StringBuilder()
        var count = 0
        // Digits are read from the right, with a comma after every third digit except the
        // leftmost. Reversing restores the order, so 1250000 becomes "1,250,000".
        for (i in s.lastIndex downTo 0) {
            sb.append(s[i])
            count++
            if (count % 3 == 0 && i > 0) {
                sb.append(',')
            }
        }
        return sb.reverse().toString()
    }
}
