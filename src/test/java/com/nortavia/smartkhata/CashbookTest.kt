/*
 * Tests the cashbook, categories, history and reports tabs through the main screen's sheets,
 * checking rows and summary figures as formatted text. Each test first waits for the six default
 * categories, because the entry sheet's category spinner is filled from the view model's list.
 * Cash entries are added with addCash, which returns null when the sheet closes and the toast text
 * when the sheet refuses the entry.
 */
package com.nortavia.smartkhata

import com.nortavia.smartkhata.core.domain.DateUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CashbookTest : MainScreen() {

    /**
     * Every text shown in the current tab's content, which is what rows and summaries are matched
     * against.
     */
    private fun list() = root.byId(R.id.tabContentContainer).texts()

    private fun addCash(button: String, category: String, amount: String, note: String = ""): String? {
        ShadowToast.reset()
        submitSheet(button, "Save Cash Entry", "Amount" to amount, "Note" to note, spinnerItem = category)
        return savedOrToast()
    }

    /**
     * Unlike addCash, this returns the toast even on success, because saving a category shows one.
     */
    private fun addCategory(name: String, kind: String): String? {
        ShadowToast.reset()
        submitSheet("+ Category", "Save Category", "Category Name" to name, spinnerItem = kind)
        // Either the sheet closing or a toast appearing ends the wait.
        idleUntil { !latestSheet().isShowing || lastToast() != null }
        return lastToast()
    }

    private fun cashbookWithCategoriesLoaded() {
        tab(R.id.navBtnCashbook)
        // Without this wait, the spinner may not yet hold the category that is picked by name.
        idleUntil("categories") { activity.viewModel.categories.value.size == 6 }
    }

    @Test fun cashEntriesTotalsAndDelete() {
        cashbookWithCategoriesLoaded()
        assertNull(addCash("+ Income", "Sales / Cash In (Default)", "2500"))
        assertNull(addCash("+ Expense", "Shop Rent (Default)", "800", "June rent"))
        // An empty amount is refused and the sheet stays open, so it is dismissed before the test
        // continues.
        assertEquals("Please enter a valid amount greater than Rs 0.", addCash("+ Expense", "Shop Rent (Default)", ""))
        latestSheet().dismiss()
        val today = DateUtils.todayLocalDate()
        idleUntil("rows") { list().contains("$today · Shop Rent (Default) · EXPENSE") && list().contains("$today · Sales / Cash In (Default) · INCOME") }
        // 2,500 in minus 800 out gives the month-to-date net of 1,700.
        idleUntil("summary") { root.text(R.id.tvSumTodayIn) == "Rs 2,500" && root.text(R.id.tvSumTodayOut) == "Rs 800" && root.text(R.id.tvSumMtdNet) == "Rs 1,700" }

        root.byId(R.id.tabContentContainer).allViews().filterIsInstance<android.widget.TextView>()
            .filter { it.text == "Delete" }[0].performClick() // newest first: the rent entry
        // Lets the click's work run so that the confirmation sheet exists before confirm looks for
        // it.
        idleUntil { true }
        confirm("Delete")
        // With the rent entry deleted, outflow drops to 0 and the net returns to 2,500.
        idleUntil("rent gone") { !list().contains("June rent") && root.text(R.id.tvSumTodayOut) == "Rs 0" && root.text(R.id.tvSumMtdNet) == "Rs 2,500" }
    }

    @Test fun addCategoryChecksAndUseInSheet() {
        cashbookWithCategoriesLoaded()
        assertEquals("Category added.", addCategory("Packaging", "EXPENSE"))
        // A duplicate name of the same kind is refused, and the message quotes the name.
        assertEquals("Category \"Packaging\" already exists.", addCategory("Packaging", "EXPENSE"))
        latestSheet().dismiss()
        // A blank name trims to empty and fails the length rule.
        assertEquals("Category name must be 1–60 characters.", addCategory("  ", "INCOME"))
        latestSheet().dismiss()
        idleUntil("new category offered") { activity.viewModel.categories.value.any { it.name == "Packaging" } }
        assertNull(addCash("+ Expense", "Packaging", "120.50"))
        // The amount keeps its paisa and is shown as 120.50.
        idleUntil("row") { list().contains("Rs 120.50") && list().any { it.contains("Packaging") } }
    }

    @Test fun historySearchAndDateRangeThenReports() {
        cashbookWithCategoriesLoaded()
        assertNull(addCash("+ Income", "Sales / Cash In (Default)", "2500"))
        assertEquals("Category added.", addCategory("Packaging", "EXPENSE"))
        assertNull(addCash("+ Expense", "Packaging", "120.50", "boxes"))
        tab(R.id.navBtnParties)
        assertNull(addParty("Ali Traders", ""))
        idleUntil { list().contains("Ali Traders") }
        // Opens the party's ledger so that a gave entry of 300 joins the history alongside the two
        // cash entries.
        root.byId(R.id.tabContentContainer).tapRow("Ali Traders")
        assertNull(addLedgerEntry(R.id.btnPartyYouGave, "300"))
        root.byId(R.id.btnPartyBack).performClick()

        tab(R.id.navBtnHistory)
        // History merges cash entries and party ledger entries, which gives three rows.
        idleUntil("all history") { list().count { it.contains(" · Rs ") } == 3 }
        root.input("Search").setText("pack")
        // Search matches the category name regardless of case: pack finds Packaging.
        idleUntil("pack") { list().filter { it.contains(" · Rs ") } == listOf("Packaging · Rs 120.50") }
        assertEquals("pack", root.input("Search").text.toString())
        root.input("Search").setText("2500")
        // Search also matches the amount's digits.
        idleUntil("2500") { list().filter { it.contains(" · Rs ") } == listOf("Sales / Cash In (Default) · Rs 2,500") }
        root.input("Search").setText("")
        // A To date earlier than every entry empties the list; setting it back to today restores
        // the full range for the reports.
        root.input("To").setText("2020-01-02")
        idleUntil("range before today") { list().contains("No history in this range.") }
        root.input("To").setText(DateUtils.todayLocalDate())

        tab(R.id.navBtnReports)
        idleUntil("report rows") {
            list().containsAll(listOf("Sales / Cash In (Default) (INCOME)", "Rs 2,500 · 1 entries", "Packaging (EXPENSE)", "Rs 120.50 · 1 entries"))
        }
        // Only the two cash categories get report rows, so the party entry adds none.
        assertEquals(2, list().count { it.endsWith(" entries") })
    }
}
