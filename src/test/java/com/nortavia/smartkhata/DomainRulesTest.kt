/*
 * Checks, with plain JUnit and no Android runner, the money parser and formatter, the date and
 * input validators, the balance arithmetic, the licence state machine, and the mapping of server
 * error codes and licence statuses. Each test feeds fixed inputs and compares exact outputs, so
 * the cases serve as worked examples of each rule's edges.
 */
package com.nortavia.smartkhata

import com.nortavia.smartkhata.account.domain.LicenseStateMachine
import com.nortavia.smartkhata.account.domain.LicenseStateMachine.GateDecision
import com.nortavia.smartkhata.account.model.ApiErrorCode
import com.nortavia.smartkhata.account.model.LicenseSnapshot
import com.nortavia.smartkhata.account.model.ServerLicenseStatus
import com.nortavia.smartkhata.core.domain.BalanceCalculator
import com.nortavia.smartkhata.core.domain.BalanceCalculator.Direction.GAVE
import com.nortavia.smartkhata.core.domain.BalanceCalculator.Direction.GOT
import com.nortavia.smartkhata.core.domain.BalanceCalculator.SimpleLedgerItem
import com.nortavia.smartkhata.core.domain.DateUtils
import com.nortavia.smartkhata.core.domain.MoneyPaisa
import com.nortavia.smartkhata.core.domain.Validators
import com.nortavia.smartkhata.core.domain.Validators.ValidationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on: money, dates, validation, balances, the licence gate, error mapping. */
class DomainRulesTest {

    @Test fun moneyParsesExactPaisaAndRejectsBadInput() {
        // The prefix and commas are stripped, and one decimal digit counts as tenths: 1250.5
        // rupees is 125050 paisa.
        assertEquals(125050L, MoneyPaisa.parseRupeesToPaisa("Rs 1,250.5"))
        // A missing integer part is allowed: .5 is 50 paisa.
        assertEquals(50L, MoneyPaisa.parseRupeesToPaisa(".5"))
        // 999999999 rupees is exactly the per-entry maximum; 1000000000 in the list below is over
        // it.
        assertEquals(MoneyPaisa.MAX_ENTRY_PAISA, MoneyPaisa.parseRupeesToPaisa("999999999"))
        // Refused: zero, negatives, three decimals, a trailing dot, two dots, letters, eleven
        // digits, an amount over the cap, and empty input.
        for (bad in listOf("0.00", "-5", "1.234", "1.", "1.2.3", "12a", "12345678901", "1000000000", "")) {
            assertNull(bad, MoneyPaisa.parseRupeesToPaisa(bad))
        }
        // A negative amount puts the sign before the currency prefix and always shows two
        // decimals.
        assertEquals("-Rs 12.50", MoneyPaisa.formatPkr(-1250))
        assertEquals("Rs 1,250,000.05", MoneyPaisa.formatPkr(125000005))
        // The input string drops the sign, so −1205 paisa is edited as 12.05.
        assertEquals("12.05", MoneyPaisa.toPlainInputString(-1205))
    }

    @Test fun entryProfileAndPartyValidation() {
        val today = "2026-06-15"
        assertEquals(ValidationResult.Valid, Validators.validateLedgerOrCashEntry("10", today, today))
        // The amount is checked before the date, so when both are bad the amount message is the
        // one returned.
        assertEquals("Please enter a valid amount greater than Rs 0.",
            (Validators.validateLedgerOrCashEntry("0", "bad", today) as ValidationResult.Invalid).message)
        // Rejected: a date after today, a day the month does not have, unpadded fields, and
        // trailing characters.
        for (date in listOf("2026-06-16", "2023-02-30", "2026-6-1", "2026-06-15x")) {
            assertFalse(date, DateUtils.isValidLocalDate(date, today))
        }
        // A phone with one hyphen passes, but one with extra hyphen groups fails; an 81-character
        // name is too long.
        assertTrue(Validators.validatePartyInput("Ali", "123-4567") is ValidationResult.Valid)
        assertTrue(Validators.validatePartyInput("Ali", "12-34-56") is ValidationResult.Invalid)
        assertTrue(Validators.validatePartyInput("x".repeat(81), "") is ValidationResult.Invalid)
        // The phone may be written in international form with spaces.
        assertTrue(Validators.validateBusinessProfile("Shop", "Owner", "+92 300 1234567", "Lahore") is ValidationResult.Valid)
        assertEquals("City is required.",
            (Validators.validateBusinessProfile("Shop", "Owner", "03001234567", " ") as ValidationResult.Invalid).message)
    }

    @Test fun balancesLabelsAndPortfolioTotals() {
        // The balance is gave minus got: 100 − 250 = −150.
        assertEquals(-150L, BalanceCalculator.computePartyBalancePaisa(listOf(SimpleLedgerItem(GAVE, 100), SimpleLedgerItem(GOT, 250))))
        // The totals are the sum of the positive balances and the size of the negative ones: 500,
        // and 200 + 300 = 500; zero counts toward neither.
        assertEquals(Pair(500L, 500L), BalanceCalculator.computePortfolioTotals(listOf(500, -200, -300, 0)))
        // The label depends on the party type, and both lower-case and upper-case type names are
        // accepted.
        assertEquals("Payable to Supplier (To Pay)", BalanceCalculator.formatBalanceStatusLabel(-1, "supplier"))
        assertEquals("Advance / To Pay", BalanceCalculator.formatBalanceStatusLabel(-1, "CUSTOMER"))
        assertEquals(BalanceCalculator.BalanceState.SETTLED, BalanceCalculator.resolveBalanceState(0))
    }

    @Test fun licenceGateDecisions() {
        // A fixed clock and the day length in milliseconds make every case below exact.
        val now = 1_800_000_000_000L
        val day = 86_400_000L
        fun eval(s: LicenseSnapshot, online: Boolean = true) = LicenseStateMachine.evaluate(s, now, online)

        // a clock moved back overrides every status, including a banned one
        val rolledBack = eval(LicenseSnapshot(status = ServerLicenseStatus.BANNED, lastServerTimeMs = now + 11 * 60_000))
        assertTrue(rolledBack is GateDecision.RequireOnlineRecheck && rolledBack.isClockRollback)
        // A last check 9 minutes ahead does not trigger a recheck for NONE.
        assertTrue(eval(LicenseSnapshot(status = ServerLicenseStatus.NONE, lastCheckWallMs = now + 9 * 60_000)) == GateDecision.ShowSetupOrPlans)

        // An expiry 3 days and 1 ms away gives 3 days left.
        val active = LicenseSnapshot(status = ServerLicenseStatus.ACTIVE, expiresAtMs = now + 3 * day + 1, lastCheckWallMs = now - 2 * day)
        assertEquals(GateDecision.AllowFullUse("Active Plan", 3, false), eval(active))
        // Offline use with a check from 2 days ago keeps full use, with the last flag set to true.
        assertEquals(GateDecision.AllowFullUse("Active Plan", 3, true), eval(active, online = false))
        // Offline with the last check 8 days old requires an online recheck.
        assertTrue(eval(active.copy(lastCheckWallMs = now - 8 * day), online = false) is GateDecision.RequireOnlineRecheck)
        // An expiry equal to now already counts as expired and gives the read-only renewal
        // decision.
        assertTrue(eval(active.copy(expiresAtMs = now)) is GateDecision.ShowRenewalReadOnly)

        for (status in listOf(ServerLicenseStatus.PENDING, ServerLicenseStatus.BANNED, ServerLicenseStatus.EXPIRED)) {
            // Pending, banned and expired statuses all block writing entries.
            assertFalse(status.name, eval(LicenseSnapshot(status = status)).canWriteEntries)
        }
        // A default snapshot still allows writes.
        assertTrue(eval(LicenseSnapshot()).canWriteEntries)
    }

    @Test fun serverCodesAndStatusesMap() {
        // Codes are trimmed and matched regardless of case, and a known code wins over the HTTP
        // status.
        assertEquals(ApiErrorCode.TOKEN_EXPIRED, ApiErrorCode.fromCode(" token_expired ", 500))
        // An unknown or missing code falls back to the HTTP status: 401, 402 and 503 map to codes,
        // while 404 gives UNKNOWN.
        assertEquals(ApiErrorCode.UNAUTHORIZED, ApiErrorCode.fromCode("SOMETHING", 401))
        assertEquals(ApiErrorCode.PLAN_EXPIRED, ApiErrorCode.fromCode(null, 402))
        assertEquals(ApiErrorCode.SERVER_ERROR, ApiErrorCode.fromCode("", 503))
        assertEquals(ApiErrorCode.UNKNOWN, ApiErrorCode.fromCode("", 404))
        // Wire statuses are trimmed and matched regardless of case; approved means ACTIVE and
        // rejected means BANNED.
        assertEquals(ServerLicenseStatus.ACTIVE, ServerLicenseStatus.fromWire(" Approved "))
        assertEquals(ServerLicenseStatus.PENDING, ServerLicenseStatus.fromWire("under_review"))
        assertEquals(ServerLicenseStatus.BANNED, ServerLicenseStatus.fromWire("rejected"))
        assertEquals(ServerLicenseStatus.NONE, ServerLicenseStatus.fromWire(null))
        // For UNKNOWN, the server's own message is shown unchanged.
        assertEquals("Server said no", LicenseStateMachine.userMessageForError(ApiErrorCode.UNKNOWN, "Server said no"))
    }
}
