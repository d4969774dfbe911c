/*
 * Fills the party detail header from one party: name, type with phone, a status label, and the
 * balance shown as an unsigned amount whose colour carries the sign.
 */
package com.nortavia.smartkhata.ui

import androidx.core.content.ContextCompat

import com.nortavia.smartkhata.R
import com.nortavia.smartkhata.core.data.PartyWithBalance
import com.nortavia.smartkhata.core.domain.BalanceCalculator
import com.nortavia.smartkhata.core.domain.MoneyPaisa

import kotlin.math.abs

internal class PartyDetailCollector(private val activity: MainActivity) {
    suspend operator fun invoke(party: PartyWithBalance?) {
        // A null party leaves the header showing whatever it showed before.
        if (party == null) return
        activity.tvPartyDetailName.text = party.name
        activity.tvPartyDetailMeta.text = party.type + " \u00b7 " + party.phone.ifBlank { "No phone" }
        activity.tvPartyBalanceLabel.text = BalanceCalculator.formatBalanceStatusLabel(party.balancePaisa, party.type).uppercase()
        // The sign is dropped, so balances of -500 and 500 paisa show the same text; only the
        // colour below tells them apart.
        activity.tvPartyBalanceValue.text = MoneyPaisa.formatPkr(abs(party.balancePaisa))
        activity.tvPartyBalanceValue.setTextColor(ContextCompat.getColor(activity, when {
            party.balancePaisa > 0L -> R.color.sk_primary
            party.balancePaisa < 0L -> R.color.sk_rose_dark
            else -> R.color.sk_ink
        }))
    }
}
