/*
 * Checks user input for parties, ledger or cash entries and the business profile. Each function
 * tests fields in a fixed order and returns the first failure as Invalid carrying a user-facing
 * message, or Valid when all pass. Entry validation hands amount parsing to
 * MoneyPaisa.parseRupeesToPaisa and date checking to DateUtils.isValidLocalDate.
 */
package com.nortavia.smartkhata.core.domain

object Validators {

    sealed class ValidationResult {
        data object Valid : ValidationResult()
        data class Invalid(val message: String) : ValidationResult()
    }

    // Optional leading '+', then 7 to 18 characters of [0-9 - whitespace]
    private val phoneRegex = Regex("""^\+?[0-9\-\s]{7,18}$""")

    fun validatePartyInput(name: String?, phone: String?): ValidationResult {
        val cleanName = name?.trim().orEmpty()
        if (cleanName.isEmpty()) {
            return ValidationResult.Invalid("Party name is required.")
        }
        if (cleanName.length > 80) {
            return ValidationResult.Invalid("Party name cannot exceed 80 characters.")
        }

        val cleanPhone = phone?.trim().orEmpty()
        // Phone is optional for a party, so blank input skips both phone checks.
        if (cleanPhone.isNotEmpty()) {
            if (!phoneRegex.matches(cleanPhone)) {
                return ValidationResult.Invalid("Please enter a valid phone number (7–15 digits).")
            }
            // The regex counts spaces and hyphens toward its 7–18 length, so digits are counted
            // separately: "0300-1234567" matches and has 11 digits, so it passes.
            val digitsOnly = cleanPhone.filter { it.isDigit() }
            if (digitsOnly.length !in 7..15) {
                return ValidationResult.Invalid("Please enter a valid phone number (7–15 digits).")
            }
        }

        return ValidationResult.Valid
    }

    /**
     * todayDate lets the caller fix the day that future-date rejection is measured against.
     */
    fun validateLedgerOrCashEntry(amountRaw: String?, localDate: String?, todayDate: String = DateUtils.todayLocalDate()): ValidationResult {
        val paisa = MoneyPaisa.parseRupeesToPaisa(amountRaw)
            ?: return ValidationResult.Invalid("Please enter a valid amount greater than Rs 0.")

        if (paisa <= 0L) {
            return ValidationResult.Invalid("Amount must be greater than Rs 0.")
        }

        if (!DateUtils.isValidLocalDate(localDate, todayDate)) {
            return ValidationResult.Invalid("Please enter a valid date (YYYY-MM-DD) not in the future.")
        }

        return ValidationResult.Valid
    }

    fun validateBusinessProfile(businessName: String?, ownerName: String?, phone: String?, city: String?): ValidationResult {
        if (businessName.isNullOrBlank()) {
            return ValidationResult.Invalid("Business / shop name is required.")
        }
        if (ownerName.isNullOrBlank()) {
            return ValidationResult.Invalid("Owner full name is required.")
        }

        // Unlike the party check, phone is required here and any separators are allowed, since
        // only its 10 to 15 digits are counted; a null phone becomes an empty string and fails.
        val digitsOnly = phone?.filter { it.isDigit() }.orEmpty()
        if (digitsOnly.length < 10 || digitsOnly.length > 15) {
            return ValidationResult.Invalid("Valid phone number is required.")
        }

        if (city.isNullOrBlank()) {
            return ValidationResult.Invalid("City is required.")
        }

        return ValidationResult.Valid
    }
}
