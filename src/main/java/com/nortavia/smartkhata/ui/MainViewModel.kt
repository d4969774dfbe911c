/*
 * Turns repository streams and user-set filter state into read-only StateFlows for the UI. Private
 * MutableStateFlows hold the search text, party filter, selected party id, history query and date
 * range; the setters at the end only write these, and the derived flows recompute through combine
 * or flatMapLatest. Most derived flows use WhileSubscribed(5000), so repository queries run only
 * while something collects them and stop five seconds after the last collector leaves. A shared
 * per-minute clock feeds the daily and monthly cash totals on the dashboard.
 */
package com.nortavia.smartkhata.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.nortavia.smartkhata.SmartKhataApp
import com.nortavia.smartkhata.core.data.BookkeepingRepository
import com.nortavia.smartkhata.core.data.BusinessProfileEntity
import com.nortavia.smartkhata.core.data.CashEntryWithCategory
import com.nortavia.smartkhata.core.data.CategoryEntity
import com.nortavia.smartkhata.core.data.CategorySummaryRow
import com.nortavia.smartkhata.core.data.LedgerEntryEntity
import com.nortavia.smartkhata.core.data.PartyWithBalance
import com.nortavia.smartkhata.core.data.UnifiedHistoryItem
import com.nortavia.smartkhata.core.domain.BalanceCalculator
import com.nortavia.smartkhata.core.domain.DateUtils
import com.nortavia.smartkhata.core.domain.MoneyPaisa
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn

@OptIn(ExperimentalCoroutinesApi::class)
class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The application must be a SmartKhataApp, or the cast throws when the view model is built.
     */
    private val repo: BookkeepingRepository = (application as SmartKhataApp).repository

    // --- Search & Filters ---
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * Any value the filter below does not name falls to its else branch and keeps every party.
     */
    private val _partyFilter = MutableStateFlow("ALL") // ALL, TO_RECEIVE, TO_PAY, SETTLED, CUSTOMER, SUPPLIER
    val partyFilter: StateFlow<String> = _partyFilter.asStateFlow()

    // --- Selected Party Full Page ---
    private val _selectedPartyId = MutableStateFlow<Long?>(null)
    val selectedPartyId: StateFlow<Long?> = _selectedPartyId.asStateFlow()

    // --- History & Report Filters ---
    private val _historyQuery = MutableStateFlow("")
    val historyQuery: StateFlow<String> = _historyQuery.asStateFlow()

    /**
     * Today is read once, when the view model is built, so the end of the range stays fixed until
     * setDateRange replaces it.
     */
    private val _dateRange = MutableStateFlow(Pair("2020-01-01", DateUtils.todayLocalDate()))
    val dateRange: StateFlow<Pair<String, String>> = _dateRange.asStateFlow()

    // --- Repository Flows ---
    val businessProfile: StateFlow<BusinessProfileEntity?> = repo.observeBusinessProfile()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val allActiveParties: StateFlow<List<PartyWithBalance>> = repo.observeActiveParties()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Reruns the filter whenever the party list, the query or the filter changes.
     */
    val filteredParties: StateFlow<List<PartyWithBalance>> = combine(
        allActiveParties, _searchQuery, _partyFilter
    ) { parties, query, filter ->
        val q = query.trim().lowercase()
        parties.filter { p ->
            val matchQ = q.isEmpty() || p.name.lowercase().contains(q) || p.phone.lowercase().contains(q)
            // Positive balances count as to receive and negative ones as to pay, so zero is the
            // only settled case.
            val matchF = when (filter) {
                "TO_RECEIVE" -> p.balancePaisa > 0L
                "TO_PAY" -> p.balancePaisa < 0L
                "SETTLED" -> p.balancePaisa == 0L
                "CUSTOMER" -> p.type.equals("CUSTOMER", ignoreCase = true)
                "SUPPLIER" -> p.type.equals("SUPPLIER", ignoreCase = true)
                else -> true
            }
            matchQ && matchF
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * flatMapLatest drops the old party's stream when the id changes; a null id gives null without
     * touching the repository.
     */
    val selectedParty: StateFlow<PartyWithBalance?> = _selectedPartyId.flatMapLatest { id ->
        if (id == null) flowOf(null) else repo.observePartyWithBalance(id)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Follows the same id as selectedParty, with an empty list when nothing is open.
     */
    val selectedPartyEntries: StateFlow<List<LedgerEntryEntity>> = _selectedPartyId.flatMapLatest { id ->
        if (id == null) flowOf(emptyList()) else repo.observePartyEntries(id)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val categories: StateFlow<List<CategoryEntity>> = repo.observeCategories()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val cashEntries: StateFlow<List<CashEntryWithCategory>> = repo.observeCashEntries()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // --- Calculators & Dashboards ---
    // Today's date and month, both from one clock reading each minute, so the totals move on at
    // midnight and month end. Shared, so the four totals below agree on the day.
    private val today = flow {
        // The loop ends only when the sharing coroutine is cancelled, which happens inside the
        // cancellable delay.
        while (true) {
            val nowMs = System.currentTimeMillis()
            // Date and month come from one reading, so they cannot fall on opposite sides of a
            // month boundary.
            emit(DateUtils.todayLocalDate(nowMs) to DateUtils.currentYearMonth(nowMs))
            // distinctUntilChanged passes on only a changed pair, so most ticks trigger no new
            // repository query.
            delay(60_000)
        }
    }.distinctUntilChanged()
        .shareIn(viewModelScope, SharingStarted.WhileSubscribed(), replay = 1)

    /**
     * combine emits only after all five sources have produced a value, and then again on every
     * later change.
     */
    val dashboardSummary: StateFlow<DashboardSummaryState> = combine(
        allActiveParties,
        today.flatMapLatest { repo.observeDailyCashTotal("INCOME", it.first) },
        today.flatMapLatest { repo.observeDailyCashTotal("EXPENSE", it.first) },
        today.flatMapLatest { repo.observeMonthlyCashTotal("INCOME", it.second) },
        today.flatMapLatest { repo.observeMonthlyCashTotal("EXPENSE", it.second) }
    ) { parties, todayIn, todayOut, mtdIn, mtdOut ->
        val totals = BalanceCalculator.computePortfolioTotals(parties.map { it.balancePaisa })
        // The arguments are positional: the pair's two totals come first, then today's income and
        // expense, then the month's.
        DashboardSummaryState(
            totals.first,
            totals.second,
            todayIn,
            todayOut,
            mtdIn,
            mtdOut
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), DashboardSummaryState())

    // --- Reports & History ---
    val filteredHistory: StateFlow<List<UnifiedHistoryItem>> = combine(
        _dateRange.flatMapLatest { range -> repo.observeUnifiedHistory(range.first, range.second) },
        _historyQuery
    ) { list, query ->
        val q = query.trim().lowercase()
        // With an empty query, the list passes through unfiltered.
        if (q.isEmpty()) list else {
            // Integer division by PAISA_PER_RUPEE drops any fraction, so only the whole-rupee part
            // of an amount can match.
            list.filter { item ->
                item.title.lowercase().contains(q) ||
                item.note.lowercase().contains(q) ||
                (item.amountPaisa / MoneyPaisa.PAISA_PER_RUPEE).toString().contains(q)
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Requeries on each range change, just like the history list above.
     */
    val categorySummaryReport: StateFlow<List<CategorySummaryRow>> = _dateRange.flatMapLatest { range ->
        repo.observeCategorySummary(range.first, range.second)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // --- Mutators ---
    fun setSearchQuery(q: String) { _searchQuery.value = q }
    fun setPartyFilter(f: String) { _partyFilter.value = f }
    /**
     * Passing null closes the page; selectedParty becomes null and selectedPartyEntries becomes
     * empty.
     */
    fun openPartyFullPage(partyId: Long?) { _selectedPartyId.value = partyId }
    fun setHistoryQuery(q: String) { _historyQuery.value = q }
    /**
     * Both strings go to the repository as given, with no check that from comes before to.
     */
    fun setDateRange(from: String, to: String) { _dateRange.value = Pair(from, to) }
}
