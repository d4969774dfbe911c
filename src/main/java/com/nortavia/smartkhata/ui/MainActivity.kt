/*
 * Main screen, with each tab's UI built in code inside tabContentContainer. Drawing has two
 * levels: a tab's controls (search, filter pills, date inputs) are rebuilt only when the tab
 * changes, while tabListContainer below them is cleared and refilled on every renderActiveTab
 * call, so typed text survives list redraws. While the activity is STARTED it collects
 * MainViewModel flows and passes each value to a collector class, and render methods read those
 * flows' current values. Ledger and cash writes go through guardWrite, which re-evaluates the
 * stored licence at click time. Bottom sheets are built fresh on each use and hand their inputs to
 * click-handler classes that do the saving.
 */
package com.nortavia.smartkhata.ui

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.nortavia.smartkhata.R
import com.nortavia.smartkhata.SmartKhataApp
import com.nortavia.smartkhata.account.domain.LicenseStateMachine
import com.nortavia.smartkhata.account.domain.LicenseStateMachine.GateDecision
import com.nortavia.smartkhata.account.store.SecureAccountStore
import com.nortavia.smartkhata.core.data.LedgerEntryEntity
import com.nortavia.smartkhata.core.data.LocalBackupManager
import com.nortavia.smartkhata.core.data.PartyWithBalance
import com.nortavia.smartkhata.core.domain.BalanceCalculator
import com.nortavia.smartkhata.core.domain.DateUtils
import com.nortavia.smartkhata.core.domain.MoneyPaisa
import com.nortavia.smartkhata.databinding.ActivityMainBinding
import java.util.UUID
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Launcher screen: header with licence pill, dashboard summary, five tabs drawn into
 * tabContentContainer, the full-page party view and the bottom sheets.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate; the view getters below read it and fail if used before that.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * viewModels() keeps the same view model across configuration changes of this activity.
     */
    internal val viewModel: MainViewModel by viewModels()
    /**
     * Resolved on first use; the cast throws if the application object is not SmartKhataApp.
     */
    internal val repo by lazy { (application as SmartKhataApp).repository }
    /**
     * Built on first use over the app database and then reused for export and import.
     */
    internal val backupManager by lazy { LocalBackupManager((application as SmartKhataApp).database) }

    /**
     * Must match a key in navButtons and a branch in renderActiveTab; any other value highlights
     * no button and draws nothing.
     */
    internal var activeTab = "PARTIES" // PARTIES, CASHBOOK, HISTORY, REPORTS, SETTINGS

    // The tab whose controls (search, filters, dates) are on screen; redraws below them keep typed text
    private var renderedTab: String? = null
    /**
     * Replaced each time the tab controls are rebuilt, which first happens in the renderActiveTab
     * call inside onCreate.
     */
    private lateinit var tabListContainer: LinearLayout

    /**
     * These getters let other classes in the module reach header, summary and party-page views
     * while binding stays private.
     */
    internal val tvHeaderBusinessName: TextView get() = binding.tvHeaderBusinessName
    internal val tvHeaderSubtitle: TextView get() = binding.tvHeaderSubtitle
    internal val tvSumToReceive: TextView get() = binding.tvSumToReceive
    internal val tvSumToPay: TextView get() = binding.tvSumToPay
    internal val tvSumTodayIn: TextView get() = binding.tvSumTodayIn
    internal val tvSumTodayOut: TextView get() = binding.tvSumTodayOut
    internal val tvSumMtdNet: TextView get() = binding.tvSumMtdNet
    internal val partyFullPageContainer: LinearLayout get() = binding.partyFullPageContainer
    internal val tvPartyDetailName: TextView get() = binding.tvPartyDetailName
    internal val tvPartyDetailMeta: TextView get() = binding.tvPartyDetailMeta
    internal val tvPartyBalanceLabel: TextView get() = binding.tvPartyBalanceLabel
    internal val tvPartyBalanceValue: TextView get() = binding.tvPartyBalanceValue

    /**
     * Overrides createIntent to set the MIME type to application/json; the launch input is the
     * suggested file name. A cancelled picker gives a null uri, and then nothing happens.
     */
    private val exportLauncher = registerForActivityResult(object : ActivityResultContracts.CreateDocument() {
        override fun createIntent(context: Context, input: String): Intent =
            super.createIntent(context, input).setType("application/json")
    }) { uri: Uri? ->
        if (uri != null) lifecycleScope.launch { ExportBackupAction(this@MainActivity, uri).run() }
    }

    /**
     * Picking a file does not restore anything by itself; the restore runs only from the confirm
     * sheet's action.
     */
    private val importLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri != null) showBottomSheetConfirm(
            title = "Restore Backup?",
            message = "All current parties, entries, categories and cash entries will be replaced by the backup. " +
                "A safety copy of the current data is kept in the app's files.",
            actionTitle = "Restore",
            onAction = ImportBackupClickHandler(this, uri)
        )
    }

    /**
     * Lazy because binding exists only after onCreate inflates it; the list order is the tab
     * order, and each pair maps a tab key to its button.
     */
    private val navButtons by lazy {
        listOf(
            "PARTIES" to binding.navBtnParties, "CASHBOOK" to binding.navBtnCashbook,
            "HISTORY" to binding.navBtnHistory, "REPORTS" to binding.navBtnReports,
            "SETTINGS" to binding.navBtnSettings
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnHeaderLicensePill.setOnClickListener { startActivity(Intent(this, AccountLicenseActivity::class.java)) }
        // Changing activeTab makes renderedTab differ, so renderActiveTab rebuilds that tab's
        // controls as well as its list.
        for ((tab, btn) in navButtons) btn.setOnClickListener { activeTab = tab; renderActiveTab() }
        binding.btnPartyBack.setOnClickListener { viewModel.openPartyFullPage(null) }
        // Does nothing while no party is selected.
        binding.btnPartyEdit.setOnClickListener { viewModel.selectedParty.value?.let { showPartySheet(it) } }
        binding.btnPartyDelete.setOnClickListener {
            // Returns from the click lambda only, so no sheet opens without a selected party.
            val party = viewModel.selectedParty.value ?: return@setOnClickListener
            showBottomSheetConfirm(
                title = "Delete ${party.name}?",
                message = "This removes the party and all ${party.entryCount} of its ledger entries.",
                actionTitle = "Delete",
                onAction = DeletePartyClickHandler(this, party)
            )
        }
        // A null entry means a new entry; the licence gate is applied to the sheet's Save button,
        // not here.
        binding.btnPartyYouGave.setOnClickListener { viewModel.selectedPartyId.value?.let { showLedgerEntrySheet(it, "GAVE", null) } }
        binding.btnPartyYouGot.setOnClickListener { viewModel.selectedPartyId.value?.let { showLedgerEntrySheet(it, "GOT", null) } }

        // Draws once from the view model's current values before the collectors start, which also
        // creates tabListContainer.
        renderActiveTab()
        lifecycleScope.launch {
            // Every child coroutine is cancelled when the activity stops and launched again when
            // it restarts.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A new collector object is created and invoked for each emitted value.
                launch { viewModel.filteredParties.collect { PartiesCollector(this@MainActivity)(it) } }
                launch { viewModel.cashEntries.collect { CashbookCollector(this@MainActivity)(it) } }
                launch { viewModel.filteredHistory.collect { HistoryCollector(this@MainActivity)(it) } }
                launch { viewModel.categorySummaryReport.collect { ReportsCollector(this@MainActivity)(it) } }
                launch {
                    viewModel.selectedPartyId.collect {
                        PartyIdCollector(this@MainActivity)(it)
                        // The list skipped redraws while the page was open
                        if (it == null && activeTab == "PARTIES") renderActiveTab()
                    }
                }
                launch { viewModel.selectedParty.collect { PartyDetailCollector(this@MainActivity)(it) } }
                launch { viewModel.selectedPartyEntries.collect { PartyEntriesCollector(this@MainActivity)(it) } }
                launch { viewModel.dashboardSummary.collect { SumStateCollector(this@MainActivity)(it) } }
                // Kept subscribed so the cash entry sheet finds the categories loaded
                launch { viewModel.categories.collect { } }
                launch {
                    viewModel.businessProfile.collect {
                        ProfileHeaderUpdater(this@MainActivity).update(it)
                        // Only the settings tab shows the profile, so other tabs skip the redraw.
                        if (activeTab == "SETTINGS") renderActiveTab()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the pill and banner update after returning from the licence
        // screen; the coroutine scope is passed in as this.
        lifecycleScope.launch { LicenseGateRefresher(this@MainActivity)(this) }
    }

    /**
     * Applies [LicenseStateMachine.evaluate] to the stored licence snapshot: pill text, read-only
     * banner, and the decision that guards entry writes.
     */
    internal fun evaluateLocalLicenseGate(): GateDecision {
        // online is false when there is no active network.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        val online = cm.activeNetworkInfo?.isConnected == true
        // The decision depends only on the stored snapshot, the current wall-clock time and the
        // online flag.
        val decision = LicenseStateMachine.evaluate(SecureAccountStore(this).getLicenseSnapshot(), System.currentTimeMillis(), online)
        // This when has no else branch, so any new GateDecision type needs a label here before the
        // code compiles.
        binding.btnHeaderLicensePill.text = when (decision) {
            is GateDecision.AllowFullUse -> "Active · ${decision.daysLeft}d"
            GateDecision.ShowSetupOrPlans -> "Free · Setup"
            is GateDecision.ShowRenewalReadOnly -> "Expired"
            is GateDecision.ShowPendingApproval -> "Pending"
            is GateDecision.ShowBannedReadOnly -> "Banned"
            is GateDecision.RequireOnlineRecheck -> "Recheck"
        }
        // An empty message goes to AllowFullUse and ShowSetupOrPlans through gateMessage's else
        // branch.
        binding.tvReadOnlyBanner.text = gateMessage(decision)
        // The banner is visible exactly when entry writes are blocked.
        binding.tvReadOnlyBanner.visibility = if (decision.canWriteEntries) View.GONE else View.VISIBLE
        return decision
    }

    /**
     * A blank planName reads as "subscription" in the expired message.
     */
    private fun gateMessage(decision: GateDecision): String = when (decision) {
        is GateDecision.ShowRenewalReadOnly -> "Your ${decision.planName.ifBlank { "subscription" }} plan has expired. Renew to add entries; viewing and export stay open."
        is GateDecision.ShowPendingApproval -> "Payment ${decision.pendingOrderNo} is awaiting approval. Entries are read-only until it is approved."
        is GateDecision.ShowBannedReadOnly -> decision.bannedReason
        is GateDecision.RequireOnlineRecheck -> decision.reason
        else -> ""
    }

    /** Runs an entry write only where the licence gate allows it; otherwise says why. */
    private fun guardWrite(action: () -> Unit): () -> Unit = {
        val decision = evaluateLocalLicenseGate()
        if (decision.canWriteEntries) action() else Toast.makeText(this, gateMessage(decision), Toast.LENGTH_LONG).show()
    }

    /**
     * Button highlights are refreshed on every call, not only when the tab changes.
     */
    internal fun renderActiveTab() {
        for ((tab, btn) in navButtons) {
            btn.setBackgroundResource(if (tab == activeTab) R.drawable.sk_pill_active else R.drawable.sk_pill_idle)
            btn.setTextColor(ContextCompat.getColor(this, if (tab == activeTab) R.color.sk_white else R.color.sk_ink))
        }
        val container = binding.tabContentContainer
        // Controls are kept while the tab stays the same; the filter pills force a rebuild by
        // clearing renderedTab.
        if (renderedTab != activeTab) {
            renderedTab = activeTab
            container.removeAllViews()
            when (activeTab) {
                "PARTIES" -> renderPartiesControls(container)
                "CASHBOOK" -> {
                    val row = makeRow()
                    row.addView(makeBtn("+ Income", R.drawable.sk_btn_emerald) { showCashEntrySheet("INCOME") }, weighted())
                    row.addView(makeBtn("+ Expense", R.drawable.sk_btn_rose) { showCashEntrySheet("EXPENSE") }, weighted())
                    row.addView(makeBtn("+ Category", R.drawable.sk_btn_blue) { showCategorySheet() }, weighted())
                    container.addView(row)
                }
                "HISTORY" -> {
                    container.addView(makeInput("Search name, note or amount", viewModel.historyQuery.value).also {
                        onTextChanged(it) { q -> viewModel.setHistoryQuery(q) }
                    })
                    renderDateRangeControls(container)
                }
                "REPORTS" -> renderDateRangeControls(container)
            }
            // A new list container is added last, below any controls; SETTINGS has no controls, so
            // its list holds the whole page.
            tabListContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            container.addView(tabListContainer)
        }
        // Cleared on every call, so rows from the last draw are dropped before the current branch
        // refills the list.
        tabListContainer.removeAllViews()
        when (activeTab) {
            "PARTIES" -> renderPartyRows()
            "CASHBOOK" -> renderCashRows()
            "HISTORY" -> renderHistoryRows()
            "REPORTS" -> renderReportRows()
            "SETTINGS" -> renderSettings()
        }
    }

    // -------- PARTIES --------
    private fun renderPartiesControls(container: LinearLayout) {
        // Starting from searchQuery.value keeps the query across rebuilds. The watcher is added
        // after makeInput has set the text, so the initial text does not call setSearchQuery.
        container.addView(makeInput("Search by name or phone", viewModel.searchQuery.value).also {
            onTextChanged(it) { q -> viewModel.setSearchQuery(q) }
        })
        val pills = makeRow()
        // Each key goes to setPartyFilter unchanged; its label swaps underscores for spaces, so
        // TO_RECEIVE shows as "TO RECEIVE".
        for (f in listOf("ALL", "TO_RECEIVE", "TO_PAY", "SETTLED", "CUSTOMER", "SUPPLIER")) {
            val isOn = viewModel.partyFilter.value == f
            pills.addView(makeBtn(f.replace('_', ' '), if (isOn) R.drawable.sk_pill_active else R.drawable.sk_pill_idle) {
                viewModel.setPartyFilter(f)
                // Clearing renderedTab forces the controls to be rebuilt, so the active pill
                // follows the new filter and the search box is recreated from searchQuery.value.
                renderedTab = null
                renderActiveTab()
            }.apply { if (!isOn) setTextColor(ContextCompat.getColor(this@MainActivity, R.color.sk_ink)) }, spaced())
        }
        // Wraps the six pills so they scroll sideways instead of squeezing the row.
        container.addView(HorizontalScrollView(this).apply { addView(pills) })
        container.addView(makeBtn("+ Add Party", R.drawable.sk_btn_emerald) { showPartySheet(null) })
    }

    private fun renderPartyRows() {
        // Reads the current value of the flow rather than a collected copy.
        val parties = viewModel.filteredParties.value
        if (parties.isEmpty()) tabListContainer.addView(makeSubtitle("No parties yet."))
        for (p in parties) {
            val card = makeCard()
            card.addView(makeTitle(p.name))
            card.addView(makeSubtitle("${p.type} · ${p.phone.ifBlank { "No phone" }}"))
            // The amount is shown without its sign; the status label and the colour carry the
            // direction. For example, -150000 paisa is formatted from 150000 and drawn rose.
            card.addView(makeTitle("${MoneyPaisa.formatPkr(kotlin.math.abs(p.balancePaisa))} · ${BalanceCalculator.formatBalanceStatusLabel(p.balancePaisa, p.type)}", balanceColor(p.balancePaisa)))
            card.setOnClickListener { viewModel.openPartyFullPage(p.id) }
            tabListContainer.addView(card)
        }
    }

    /**
     * Positive balances use the primary colour, negative ones rose, and zero the ink colour.
     */
    private fun balanceColor(paisa: Long) = when {
        paisa > 0L -> R.color.sk_primary
        paisa < 0L -> R.color.sk_rose_dark
        else -> R.color.sk_ink
    }

    /**
     * The whole list is rebuilt on each call, and tapping a card opens that entry in the edit
     * sheet.
     */
    internal fun renderPartyStatementEntries(entries: List<LedgerEntryEntity>) {
        val container = binding.partyEntriesContainer
        container.removeAllViews()
        if (entries.isEmpty()) container.addView(makeSubtitle("No entries yet."))
        for (e in entries) {
            // Any direction other than GAVE is shown as "You got".
            val gave = e.direction == "GAVE"
            val card = makeCard()
            card.addView(makeSubtitle("${e.localDate} · ${if (gave) "You gave" else "You got"}"))
            card.addView(makeTitle(MoneyPaisa.formatPkr(e.amountPaisa), if (gave) R.color.sk_rose_dark else R.color.sk_primary))
            if (e.note.isNotBlank()) card.addView(makeSubtitle(e.note))
            card.setOnClickListener { showLedgerEntrySheet(e.partyId, e.direction, e) }
            container.addView(card)
        }
    }

    private fun showPartySheet(editing: PartyWithBalance?) {
        val sheet = BottomSheetDialog(this)
        val box = makeSheetBox(if (editing == null) "ADD PARTY" else "EDIT PARTY")
        val nameIn = makeInput("Party Name *", editing?.name ?: "")
        val phoneIn = makeInput("Phone", editing?.phone ?: "", InputType.TYPE_CLASS_PHONE)
        val types = listOf("CUSTOMER", "SUPPLIER")
        // indexOf gives -1 for a null or unknown type, and coerceAtLeast(0) then selects CUSTOMER.
        val typeSpinner = makeSpinner(types).apply { setSelection(types.indexOf(editing?.type).coerceAtLeast(0)) }
        val noteIn = makeInput("Address / Note", editing?.addressNote ?: "")
        listOf(nameIn, phoneIn, typeSpinner, noteIn).forEach { box.addView(it) }
        // Party saves are not wrapped in guardWrite, unlike the ledger and cash saves.
        box.addView(makeBtn("Save Party", R.drawable.sk_btn_emerald,
            PartySaveClick(Ref.BooleanRef(), typeSpinner, this, editing, nameIn, phoneIn, noteIn, sheet)))
        sheet.setContentView(box)
        sheet.show()
    }

    private fun showLedgerEntrySheet(partyId: Long, direction: String, editing: LedgerEntryEntity?) {
        val sheet = BottomSheetDialog(this)
        val box = makeSheetBox(if (editing != null) "EDIT ENTRY" else if (direction == "GAVE") "YOU GAVE" else "YOU GOT")
        // The stored paisa amount is turned back into editable plain text.
        val amtIn = makeInput("Amount (Rs) *", editing?.let { MoneyPaisa.toPlainInputString(it.amountPaisa) } ?: "",
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        // New entries default to today's local date.
        val dateIn = makeInput("Date (YYYY-MM-DD) *", editing?.localDate ?: DateUtils.todayLocalDate())
        val noteIn = makeInput("Note", editing?.note ?: "")
        listOf(amtIn, dateIn, noteIn).forEach { box.addView(it) }
        // The uuid is created once each time the sheet opens, so every Save tap on this sheet
        // passes the same value; the licence gate is checked at tap time.
        box.addView(makeBtn("Save Entry", R.drawable.sk_btn_emerald, guardWrite(LedgerEntrySaveClick(
            Ref.BooleanRef(), this, editing, UUID.randomUUID().toString(), partyId, direction, amtIn, dateIn, noteIn, sheet))))
        if (editing != null) {
            // The delete button appears only when editing an existing entry, and it is gated like
            // Save.
            box.addView(makeBtn("Delete Entry", R.drawable.sk_btn_rose, guardWrite(LedgerEntryDeleteClick(sheet, this, editing))), spaced())
        }
        sheet.setContentView(box)
        sheet.show()
    }

    // -------- CASHBOOK --------
    private fun renderCashRows() {
        val entries = viewModel.cashEntries.value
        if (entries.isEmpty()) tabListContainer.addView(makeSubtitle("No cash entries yet."))
        for (ce in entries) {
            val card = makeCard()
            card.addView(makeSubtitle("${ce.localDate} · ${ce.categoryName} · ${ce.kind}"))
            // Any kind other than INCOME is coloured as an expense.
            card.addView(makeTitle(MoneyPaisa.formatPkr(ce.amountPaisa), if (ce.kind == "INCOME") R.color.sk_primary else R.color.sk_rose_dark))
            if (ce.note.isNotBlank()) card.addView(makeSubtitle(ce.note))
            // The gate is checked when Delete is tapped, before the confirm sheet opens;
            // confirming later does not check again.
            card.addView(makeBtn("Delete", R.drawable.sk_btn_rose, guardWrite {
                showBottomSheetConfirm(
                    title = "Delete Cash Entry?",
                    message = "Remove this ${MoneyPaisa.formatPkr(ce.amountPaisa)} ${ce.categoryName} entry?",
                    actionTitle = "Delete",
                    onAction = DeleteCashEntryClick(this, ce)
                )
            }))
            tabListContainer.addView(card)
        }
    }

    private fun showCashEntrySheet(kind: String) {
        // Relies on the categories collection kept alive in onCreate; with no category of this
        // kind, only a toast appears.
        val cats = viewModel.categories.value.filter { it.kind == kind }
        if (cats.isEmpty()) {
            Toast.makeText(this, "Add a category first.", Toast.LENGTH_SHORT).show()
            return
        }
        val sheet = BottomSheetDialog(this)
        val box = makeSheetBox(if (kind == "INCOME") "CASH IN (INCOME)" else "CASH OUT (EXPENSE)")
        // Spinner positions follow the order of cats, so a selected position indexes straight into
        // that list.
        val catSpinner = makeSpinner(cats.map { it.name })
        val amtIn = makeInput("Amount (Rs) *", "", InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val dateIn = makeInput("Date (YYYY-MM-DD) *", DateUtils.todayLocalDate())
        val noteIn = makeInput("Note", "")
        listOf(catSpinner, amtIn, dateIn, noteIn).forEach { box.addView(it) }
        box.addView(makeBtn("Save Cash Entry", R.drawable.sk_btn_emerald, guardWrite(SaveCashEntryClick(
            Ref.BooleanRef(), cats, catSpinner, this, UUID.randomUUID().toString(), kind, amtIn, dateIn, noteIn, sheet))))
        sheet.setContentView(box)
        sheet.show()
    }

    private fun showCategorySheet() {
        val sheet = BottomSheetDialog(this)
        val box = makeSheetBox("ADD CATEGORY")
        val nameIn = makeInput("Category Name *", "")
        val kindSpinner = makeSpinner(listOf("INCOME", "EXPENSE"))
        box.addView(nameIn)
        box.addView(kindSpinner)
        // Adding a category is not gated by the licence.
        box.addView(makeBtn("Save Category", R.drawable.sk_btn_emerald, AddCategoryClick(kindSpinner, this, nameIn, sheet)))
        sheet.setContentView(box)
        sheet.show()
    }

    // -------- HISTORY / REPORTS --------
    private fun renderDateRangeControls(container: LinearLayout) {
        // Destructures the view model's range into its from and to strings.
        val (from, to) = viewModel.dateRange.value
        val fromIn = makeInput("From (YYYY-MM-DD)", from)
        val toIn = makeInput("To (YYYY-MM-DD)", to)
        // An edit in either field sends both trimmed values, and no date check happens here.
        val apply = { _: String -> viewModel.setDateRange(fromIn.text.toString().trim(), toIn.text.toString().trim()) }
        onTextChanged(fromIn, apply)
        onTextChanged(toIn, apply)
        val row = makeRow()
        row.addView(fromIn, weighted())
        row.addView(toIn, weighted())
        container.addView(row)
    }

    /**
     * Reads the current filtered history, which the HISTORY controls update through the query and
     * date range.
     */
    private fun renderHistoryRows() {
        val items = viewModel.filteredHistory.value
        if (items.isEmpty()) tabListContainer.addView(makeSubtitle("No history in this range."))
        for (h in items) {
            val card = makeCard()
            card.addView(makeSubtitle("${h.localDate} · ${h.sourceType} · ${h.subType}"))
            card.addView(makeTitle("${h.title} · ${MoneyPaisa.formatPkr(h.amountPaisa)}"))
            if (h.note.isNotBlank()) card.addView(makeSubtitle(h.note))
            tabListContainer.addView(card)
        }
    }

    /**
     * Reads the current category summary for the selected date range.
     */
    private fun renderReportRows() {
        val rows = viewModel.categorySummaryReport.value
        if (rows.isEmpty()) tabListContainer.addView(makeSubtitle("No cash entries in this range."))
        for (r in rows) {
            val card = makeCard()
            card.addView(makeTitle("${r.categoryName} (${r.kind})"))
            card.addView(makeSubtitle("${MoneyPaisa.formatPkr(r.totalPaisa)} · ${r.entryCount} entries"))
            tabListContainer.addView(card)
        }
    }

    // -------- SETTINGS --------
    private fun renderSettings() {
        // With no saved profile the card shows a placeholder and no detail line.
        val profile = viewModel.businessProfile.value
        val card = makeCard()
        card.addView(makeSectionTitle("BUSINESS PROFILE"))
        card.addView(makeTitle(profile?.name ?: "No profile saved"))
        if (profile != null) {
            // The email and its separator are added only when the email is not blank.
            card.addView(makeSubtitle("${profile.ownerName} · ${profile.phone}\n${profile.city}${profile.email.let { if (it.isBlank()) "" else " · $it" }}"))
        }
        card.addView(makeBtn("Edit Business Profile", R.drawable.sk_btn_blue) { showProfileSheet() })
        tabListContainer.addView(card)
        tabListContainer.addView(makeBtn("Export Backup", R.drawable.sk_btn_emerald) {
            // The suggested name contains today's local date, and the user can change it in the
            // picker.
            exportLauncher.launch("smart_khata_backup_${DateUtils.todayLocalDate()}.json")
        }, spaced())
        tabListContainer.addView(makeBtn("Import Backup", R.drawable.sk_btn_rose) {
            // Limits the picker to files of type application/json.
            importLauncher.launch(arrayOf("application/json"))
        }, spaced())
        tabListContainer.addView(makeBtn("Account & Licence", R.drawable.sk_btn_blue) {
            startActivity(Intent(this, AccountLicenseActivity::class.java))
        }, spaced())
    }

    private fun showProfileSheet() {
        val profile = viewModel.businessProfile.value
        val sheet = BottomSheetDialog(this)
        val box = makeSheetBox("BUSINESS PROFILE")
        val shopIn = makeInput("Shop / Business Name *", profile?.name ?: "")
        val ownerIn = makeInput("Owner Full Name *", profile?.ownerName ?: "")
        val phoneIn = makeInput("Phone Number *", profile?.phone ?: "", InputType.TYPE_CLASS_PHONE)
        val cityIn = makeInput("City *", profile?.city ?: "")
        val emailIn = makeInput("Email Address", profile?.email ?: "", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        listOf(shopIn, ownerIn, phoneIn, cityIn, emailIn).forEach { box.addView(it) }
        box.addView(makeBtn("Save Profile", R.drawable.sk_btn_emerald) {
            // The save runs in a coroutine tied to the activity's lifecycle.
            lifecycleScope.launch { SaveBusinessProfileBlock(this@MainActivity, shopIn, ownerIn, phoneIn, cityIn, emailIn, sheet)() }
        })
        sheet.setContentView(box)
        sheet.show()
    }

    /**
     * The given action is wrapped with the sheet in ConfirmSheetAction, and Cancel only dismisses
     * the sheet.
     */
    internal fun showBottomSheetConfirm(title: String, message: String, actionTitle: String, onAction: () -> Unit) {
        val sheet = BottomSheetDialog(this)
        // Titles are shown in upper case to match the other sheet headings.
        val box = makeSheetBox(title.uppercase())
        box.addView(makeSubtitle(message))
        val row = makeRow()
        row.addView(makeBtn("Cancel", R.drawable.sk_pill_idle, DismissSheetAction(sheet)).apply {
            setTextColor(ContextCompat.getColor(this@MainActivity, R.color.sk_ink))
        }, weighted())
        row.addView(makeBtn(actionTitle, R.drawable.sk_btn_rose, ConfirmSheetAction(sheet, onAction)), weighted())
        box.addView(row)
        sheet.setContentView(box)
        sheet.show()
    }

    // --- UI FACTORY HELPERS ---
    private fun makeSheetBox(title: String) = LinearLayout(this).apply {
        // Every sheet is a vertical stack that starts with its section title.
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(16), dp(16), dp(16))
        addView(makeSectionTitle(title))
    }

    private fun makeRow() = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }

    /**
     * Zero width with weight 1 shares a row equally among weighted children, with a 6dp gap after
     * each one.
     */
    private fun weighted() = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = dp(6) }

    private fun spaced() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
        marginEnd = dp(6)
        topMargin = dp(6)
    }

    /**
     * The card carries its own layout params, so addView without params keeps the 8dp top margin.
     */
    private fun makeCard() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.sk_card)
        setPadding(dp(14), dp(10), dp(14), dp(10))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8)
        }
    }

    private fun makeSectionTitle(textStr: String) = TextView(this).apply {
        text = textStr
        textSize = 11f
        setTypeface(null, android.graphics.Typeface.BOLD)
        setTextColor(ContextCompat.getColor(this@MainActivity, R.color.sk_primary))
        setPadding(0, 0, 0, dp(8))
    }

    private fun makeTitle(textStr: String, colorRes: Int = R.color.sk_ink) = TextView(this).apply {
        text = textStr
        textSize = 15f
        setTypeface(null, android.graphics.Typeface.BOLD)
        setTextColor(ContextCompat.getColor(this@MainActivity, colorRes))
    }

    private fun makeSubtitle(textStr: String) = TextView(this).apply {
        text = textStr
        textSize = 13f
        setTextColor(ContextCompat.getColor(this@MainActivity, R.color.sk_muted))
    }

    /**
     * The bottom margin applies when the field is added without params; weighted() replaces it
     * inside rows.
     */
    private fun makeInput(hintStr: String, initial: String, inputTypeFlags: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        hint = hintStr
        setText(initial)
        inputType = inputTypeFlags
        setBackgroundResource(R.drawable.sk_input_box)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        textSize = 14f
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(8)
        }
    }

    /**
     * The spinner's positions match the order of items.
     */
    private fun makeSpinner(items: List<String>) = Spinner(this).apply {
        adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, items)
    }

    /**
     * A styled TextView used as a button, with white text; callers that use the idle pill
     * background set a dark text colour after creating it.
     */
    private fun makeBtn(label: String, bgRes: Int, onClick: () -> Unit) = TextView(this).apply {
        text = label
        textSize = 13.5f
        setTypeface(null, android.graphics.Typeface.BOLD)
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        minHeight = dp(44)
        setPadding(dp(12), dp(8), dp(12), dp(8))
        setBackgroundResource(bgRes)
        setOnClickListener { onClick() }
    }

    /**
     * Only afterTextChanged forwards the text, and a null Editable becomes an empty string. Every
     * later setText also fires the callback.
     */
    private fun onTextChanged(input: EditText, onChange: (String) -> Unit) = input.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = onChange(s?.toString() ?: "")
    })

    /**
     * Converts dp to pixels and truncates: 16dp at density 2.75 gives 44.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
