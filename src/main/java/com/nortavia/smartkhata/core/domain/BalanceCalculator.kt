package com.nortavia.smartkhata.core.domain

/**
 * BalanceCalculator — Pure business arithmetic for customer & supplier ledgers.
 * All amounts are computed strictly in Paisa (Long) integers.
 */
object BalanceCalculator {

    enum class Direction {
        GAVE, // Given out ("Diya") — Increases the balance
        GOT   // Received ("Mila") — Reduces the balance
    }

    enum class BalanceState {
        TO_RECEIVE, // Positive balance → You will get
        TO_PAY,     // Negative balance → You will give (Advance for customers / Payable for suppliers)
        SETTLED     // Zero balance
    }

    data class SimpleLedgerItem(
        val direction: Direction,
        val amountPaisa: Long // MUST strictly be a Long paisa value (never float)
    )

    /**
     * Calculates the net running balance in Paisa from a list of ledger items.
     * Logic:
     * - GAVE increases party debt (or decreases our payable to supplier)
     * - GOT decreases party debt (or decreases party's prepay/advance)
     */
    fun computePartyBalancePaisa(items: Iterable<SimpleLedgerItem>): Long {
        /**
         * An empty list yields 0, which resolveBalanceState reports as SETTLED.
         */
        var balance = 0L
        items.forEach { item ->
            when (item.direction) {
                Direction.GAVE -> {
                    // addExact and subtractExact throw ArithmeticException on Long overflow, so an
                    // extreme total can never wrap and flip the balance's sign.
                    balance = Math.addExact(balance, item.amountPaisa)
                }
                Direction.GOT -> {
                    balance = Math.subtractExact(balance, item.amountPaisa)
                }
            }
        }
        return balance
    }

    /**
     * Resolves the balance state cleanly.
     */
    fun resolveBalanceState(balancePaisa: Long): BalanceState {
        // Only the sign matters. For example, 1 paisa is already TO_RECEIVE.
        return when {
            balancePaisa > 0L -> BalanceState.TO_RECEIVE
            balancePaisa < 0L -> BalanceState.TO_PAY
            else -> BalanceState.SETTLED
        }
    }

    /**
     * Returns a human-readable balance status label dynamically based on party type.
     */
    fun formatBalanceStatusLabel(balancePaisa: Long, partyType: String): String {
        // Matching ignores case. Any partyType other than "SUPPLIER", including unknown values,
        // gets the customer labels.
        val isSupplier = partyType.equals("SUPPLIER", ignoreCase = true)
        return when {
            balancePaisa > 0L -> {
                if (isSupplier) "Advance / To Receive" else "You will get (To Receive)"
            }
            balancePaisa < 0L -> {
                if (isSupplier) "Payable to Supplier (To Pay)" else "Advance / To Pay"
            }
            else -> "Settled"
        }
    }

    /**
     * Computes portfolio summary totals: total to receive & total to pay.
     * @return Pair<Long, Long> -> (totalToReceivePaisa, totalToPayPaisa)
     */
    fun computePortfolioTotals(partyBalancesPaisa: Iterable<Long>): Pair<Long, Long> {
        var totalReceive = 0L
        var totalPay = 0L
        partyBalancesPaisa.forEach { balance ->
            when {
                // A zero balance is added to neither total.
                balance > 0L -> totalReceive = Math.addExact(totalReceive, balance)
                // Negative balances are summed as magnitudes, so both totals stay non-negative.
                // For example, [500, -200, -300, 0] gives (500, 500).
                balance < 0L -> totalPay = Math.addExact(totalPay, Math.abs(balance))
            }
        }
        return Pair(totalReceive, totalPay)
    }
}
