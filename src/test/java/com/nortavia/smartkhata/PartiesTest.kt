/*
 * Drives the parties tab through its views under Robolectric: adding and validating parties,
 * search and filters, a party's page with entries, balance and summary, and editing or deleting
 * entries and parties. Each test builds its data through the MainScreen form helpers, then polls
 * with idleUntil, because lists and totals update only after work on other threads.
 */
package com.nortavia.smartkhata

import android.view.View
import androidx.core.content.ContextCompat
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PartiesTest : MainScreen() {

    /**
     * Keeps the names that some TextView in the tab shows exactly, in this fixed order, so a
     * renamed "Ali Traders & Sons" row does not count.
     */
    private fun partyNames(): List<String> = listOf("Ali Traders", "Bilal Foods").filter { name -> root.byId(R.id.tabContentContainer).texts().contains(name) }

    @Test fun addValidateSearchAndFilterParties() {
        // Null means the form saved. A rejected form returns its message and leaves its sheet
        // open, which is why the dismiss calls follow.
        assertNull(addParty("Ali Traders", "0300-1234567"))
        assertNull(addParty("Bilal Foods", "", "SUPPLIER"))
        assertEquals("Party name is required.", addParty("", ""))
        latestSheet().dismiss()
        assertEquals("A customer named \"Ali Traders\" already exists.", addParty("Ali Traders", ""))
        latestSheet().dismiss()
        idleUntil("both rows") { partyNames().size == 2 }
        // The subtitle joins type and phone with a middle dot. A party added without a type shows
        // as CUSTOMER.
        assertTrue(root.texts().contains("CUSTOMER · 0300-1234567"))

        root.input("Search by name").setText("bil")
        // Lowercase "bil" finds "Bilal Foods", so the search ignores case.
        idleUntil("search bil") { partyNames() == listOf("Bilal Foods") }
        // the search field keeps what was typed while the list redraws
        assertEquals("bil", root.input("Search by name").text.toString())
        root.input("Search by name").setText("")

        root.byId(R.id.tabContentContainer).tapRow("Ali Traders")
        assertNull(addLedgerEntry(R.id.btnPartyYouGave, "100"))
        root.byId(R.id.btnPartyBack).performClick()
        // Each tap replaces the last filter. The 100 given puts Ali under TO RECEIVE, Bilal has no
        // entries so he is SETTLED, and nobody is TO PAY.
        for ((filter, expected) in listOf("SUPPLIER" to listOf("Bilal Foods"), "TO RECEIVE" to listOf("Ali Traders"),
            "SETTLED" to listOf("Bilal Foods"), "TO PAY" to emptyList(), "CUSTOMER" to listOf("Ali Traders"))) {
            root.tap(filter)
            idleUntil("filter $filter") { partyNames() == expected }
        }
    }

    @Test fun partyPageEntriesBalancesAndSummary() {
        assertNull(addParty("Ali Traders", "0300-1234567"))
        idleUntil { partyNames().isNotEmpty() }
        root.byId(R.id.tabContentContainer).tapRow("Ali Traders")
        assertEquals(View.VISIBLE, root.byId(R.id.partyFullPageContainer).visibility)
        assertNull(addLedgerEntry(R.id.btnPartyYouGave, "1500"))
        assertNull(addLedgerEntry(R.id.btnPartyYouGot, "400.50"))
        // 1500 given minus 400.50 got leaves 1099.50, shown with a thousands comma as "Rs
        // 1,099.50".
        idleUntil("balance") { root.text(R.id.tvPartyBalanceValue) == "Rs 1,099.50" }
        // A positive balance is labelled as money to receive and drawn in the primary colour.
        assertEquals("YOU WILL GET (TO RECEIVE)", root.text(R.id.tvPartyBalanceLabel))
        assertEquals(ContextCompat.getColor(activity, R.color.sk_primary), (root.byId(R.id.tvPartyBalanceValue) as android.widget.TextView).currentTextColor)
        idleUntil("summary") { root.text(R.id.tvSumToReceive) == "Rs 1,099.50" }

        assertEquals("Please enter a valid amount greater than Rs 0.", addLedgerEntry(R.id.btnPartyYouGave, "0"))
        latestSheet().dismiss()
        assertEquals("Please enter a valid date (YYYY-MM-DD) not in the future.", addLedgerEntry(R.id.btnPartyYouGave, "10", "2999-01-01"))
        latestSheet().dismiss()

        // edit the 1500 entry to 2000
        root.byId(R.id.partyEntriesContainer).tapRow("Rs 1,500")
        assertEquals("1500", sheetView().input("Amount").text.toString())
        sheetView().input("Amount").setText("2000")
        sheetView().tap("Save Entry")
        // 2000 − 400.50 = 1599.50, so the edit replaced the 1500 entry instead of adding one.
        idleUntil("edited") { root.text(R.id.tvPartyBalanceValue) == "Rs 1,599.50" }

        // delete the 400.50 entry after confirming
        root.byId(R.id.partyEntriesContainer).tapRow("Rs 400.50")
        sheetView().tap("Delete Entry")
        confirm("Delete")
        // A whole amount shows without decimals.
        idleUntil("deleted") { root.text(R.id.tvPartyBalanceValue) == "Rs 2,000" }
        root.byId(R.id.btnPartyBack).performClick()
        idleUntil("list row") { root.byId(R.id.tabContentContainer).texts().any { it.startsWith("Rs 2,000") } }
        assertEquals(View.GONE, root.byId(R.id.partyFullPageContainer).visibility)
    }

    @Test fun editAndDeletePartyWithItsEntries() {
        assertNull(addParty("Ali Traders", "0300-1234567"))
        idleUntil { partyNames().isNotEmpty() }
        root.byId(R.id.tabContentContainer).tapRow("Ali Traders")
        assertNull(addLedgerEntry(R.id.btnPartyYouGave, "500"))
        // Read while the party is selected, so its entries can still be counted after it is
        // deleted.
        val partyId = activity.viewModel.selectedPartyId.value!!

        submitSheet("Edit", "Save Party", "Party Name" to "Ali Traders & Sons")
        assertNull(savedOrToast())
        idleUntil("renamed") { root.text(R.id.tvPartyDetailName) == "Ali Traders & Sons" }

        root.byId(R.id.btnPartyDelete).performClick()
        confirm("Delete")
        idleUntil("closed page") { root.byId(R.id.partyFullPageContainer).visibility == View.GONE }
        idleUntil("row gone") { !root.byId(R.id.tabContentContainer).texts().contains("Ali Traders & Sons") }
        // Zero entries for the old id shows that the delete removed the party's entries too.
        assertEquals(0, runBlocking { app.repository.countEntriesForParty(partyId) })
        assertFalse(root.byId(R.id.tabContentContainer).texts().any { it.startsWith("Rs 500") })
    }
}
