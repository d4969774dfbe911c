/*
 * Drives the account and license screen as a tab strip over six steps (register, login, plans,
 * payment gateways, pending, banned), with the content area rebuilt in code for whichever step
 * `activeStep` names. On create it picks a step from the stored license snapshot, starts a
 * background sync and starts a poller that runs while the screen is started. Sync results fill
 * `loadedPlans` and `loadedGateways`, and a banned or pending status then overrides the chosen
 * step. Each change of step must call `renderStepTabs` and then `renderActiveStep`, because
 * neither redraws on its own. A main-thread handler ticks once a second while started, updating a
 * countdown view that only the plans step sets.
 */
package com.nortavia.smartkhata.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.nortavia.smartkhata.R
import com.nortavia.smartkhata.SmartKhataApp
import com.nortavia.smartkhata.account.model.ApiResult
import com.nortavia.smartkhata.account.model.PaymentGatewayItem
import com.nortavia.smartkhata.account.model.PlanItem
import com.nortavia.smartkhata.account.model.ServerLicenseStatus
import com.nortavia.smartkhata.account.net.NortaViaApiClient
import com.nortavia.smartkhata.account.store.SecureAccountStore
import com.nortavia.smartkhata.databinding.ActivityAccountLicenseBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull
import kotlin.jvm.internal.Ref
import java.util.Locale

class AccountLicenseActivity : AppCompatActivity() {

    /**
     * Lazy, so the store is first built in `onCreate` when `determineInitialStep` reads the
     * snapshot; the API client and the sync and poll coroutines share this one instance.
     */
    internal val accountStore by lazy { SecureAccountStore(this) }
    /**
     * `System.getProperty` returns null when the property is unset, so the client receives null
     * rather than an empty string.
     */
    internal val apiClient by lazy { NortaViaApiClient(accountStore, System.getProperty(API_BASE_URL_PROPERTY)) }
    internal val repo by lazy { (application as SmartKhataApp).repository }

    private lateinit var tvAccountSubStatus: TextView
    private lateinit var stepTabsContainer: LinearLayout
    private lateinit var accountStepContent: LinearLayout

    // Screen state
    internal var activeStep = "PLANS" // REGISTER, LOGIN, PLANS, GATEWAYS, PENDING, BANNED
    /**
     * Stays empty until a sync returns plans successfully, and a failed sync keeps the previous
     * list.
     */
    private var loadedPlans = listOf<PlanItem>()
    private var loadedGateways = listOf<PaymentGatewayItem>()
    /**
     * Set only by a plan's Select button; when it is null, the gateway step and TID submit fall
     * back to the first loaded plan.
     */
    private var selectedPlan: PlanItem? = null
    /**
     * Set only by tapping a gateway's copy button, so copying an account number is also how a
     * gateway is chosen.
     */
    private var selectedGateway: PaymentGatewayItem? = null

    /**
     * Raised before a TID submit coroutine launches, so repeated taps are ignored while it is set;
     * nothing in this class lowers it.
     */
    internal var isPayStartInFlight = false
    
    // Live smooth-decreasing countdown states
    private val timerHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while the plans step is displayed; `renderActiveStep` clears it first, so the
     * ticker never writes to a view that is no longer on screen.
     */
    private var liveCountdownView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // View binding inflates the static layout; the step content itself is built later in code
        // by the factory helpers.
        val binding = ActivityAccountLicenseBinding.inflate(layoutInflater)
        setContentView(binding.root)

        tvAccountSubStatus = binding.tvAccountSubStatus
        stepTabsContainer = binding.stepTabsContainer
        accountStepContent = binding.accountStepContent

        binding.btnAccountBack.setOnClickListener { finish() }
        binding.btnRefreshLicense.setOnClickListener {
            syncAndDetermineStep(showToast = true)
        }

        // Step Determination
        determineInitialStep()

        // Run auto-load network operations
        syncAndDetermineStep(showToast = false)

        // Polls the license status while the screen is started
        startForegroundPendingPoller()
    }

    /**
     * Starts the once-a-second countdown loop; `onStop` removes it, so it does not tick while the
     * screen is hidden.
     */
    override fun onStart() {
        super.onStart()
        timerHandler.post(tickRunnable)
    }

    override fun onStop() {
        super.onStop()
        timerHandler.removeCallbacks(tickRunnable)
    }

    /**
     * Reschedules itself after each update, so one post in `onStart` keeps it ticking until
     * `removeCallbacks` in `onStop`.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            updateCountdownText()
            timerHandler.postDelayed(this, 1000L)
        }
    }

    /**
     * Picks an expiry time in this order: a future `expiresAtMs` first, then `daysLeft` counted
     * from the last check, else zero. For example, with `daysLeft` 3 and a last check one hour
     * ago, the expiry falls 71 hours from now and the text reads 02d : 23h : 00m : 00s.
     */
    private fun updateCountdownText() {
        val tv = liveCountdownView ?: return
        val snap = accountStore.getLicenseSnapshot()
        val nowMs = System.currentTimeMillis()
        val expiresTimestamp = when {
            snap.expiresAtMs > nowMs -> snap.expiresAtMs
            snap.daysLeft > 0 -> {
                // A `lastCheckWallMs` of zero or less means no check is recorded, so the days are
                // counted from now.
                val base = if (snap.lastCheckWallMs > 0L) snap.lastCheckWallMs else nowMs
                base + (snap.daysLeft * 24L * 3600L * 1000L)
            }
            else -> 0L
        }

        // Clamped at zero so an expiry in the past cannot yield negative fields.
        val remainingSeconds = ((expiresTimestamp - nowMs) / 1000L).coerceAtLeast(0L)
        if (remainingSeconds <= 0L) {
            tv.text = "Remaining Time: 00d : 00h : 00m : 00s"
            return
        }

        // Splits the seconds into fields, e.g. 90061 s gives d=1, h=1, m=1, s=1.
        val d = remainingSeconds / 86400L
        val h = (remainingSeconds % 86400L) / 3600L
        val m = (remainingSeconds % 3600L) / 60L
        val s = remainingSeconds % 60L

        tv.text = String.format(Locale.US, "Live Timer: %02dd : %02dh : %02dm : %02ds", d, h, m, s)
    }

    /**
     * The order of the branches is the priority: a ban beats a pending payment, which beats a
     * missing shop id, which beats a missing token. A pending order number alone is enough to show
     * the pending step, even if the status is not PENDING.
     */
    private fun determineInitialStep() {
        val snap = accountStore.getLicenseSnapshot()
        activeStep = when {
            snap.status == ServerLicenseStatus.BANNED -> "BANNED"
            snap.status == ServerLicenseStatus.PENDING || snap.pendingOrderNo.isNotBlank() -> "PENDING"
            accountStore.getShopUuid().isBlank() -> "REGISTER"
            accountStore.getAccessToken().isBlank() -> "LOGIN"
            else -> "PLANS" // Logged in
        }
        renderStepTabs()
        renderActiveStep()
    }

    /**
     * The network work runs on the IO dispatcher; everything after `withContext` runs back on the
     * main thread and updates the views. The first of the four results is discarded.
     */
    private fun syncAndDetermineStep(showToast: Boolean) {
        lifecycleScope.launch {
            val (_, licRes, plansRes, gwRes) = withContext(Dispatchers.IO) {
                SyncAndDetermineStepCoroutine(this@AccountLicenseActivity)(this)
            }
            
            // A failure keeps the previously loaded list instead of clearing it.
            if (plansRes is ApiResult.Success) loadedPlans = plansRes.data
            if (gwRes is ApiResult.Success) loadedGateways = gwRes.data

            // Refresh headers
            val snap = accountStore.getLicenseSnapshot()
            tvAccountSubStatus.text = "Status: ${snap.status.name} · Plan: ${snap.planName.ifBlank { "None" }}"

            // Check banned and pending override automatic step. An approval seen while the
            // pending step is shown returns to plans, as the poller does.
            if (snap.status == ServerLicenseStatus.BANNED) {
                activeStep = "BANNED"
            } else if (snap.status == ServerLicenseStatus.PENDING) {
                activeStep = "PENDING"
            } else if (snap.status == ServerLicenseStatus.ACTIVE && activeStep == "PENDING") {
                activeStep = "PLANS"
            }

            // Only user-triggered syncs (the refresh and Check Status buttons) show the license
            // result; the automatic sync in `onCreate` stays silent.
            if (showToast) {
                when (licRes) {
                    is ApiResult.Success -> Toast.makeText(this@AccountLicenseActivity, "Synced: ${licRes.data.status}", Toast.LENGTH_SHORT).show()
                    is ApiResult.Failure -> Toast.makeText(this@AccountLicenseActivity, licRes.userMessage, Toast.LENGTH_SHORT).show()
                }
            }

            renderStepTabs()
            renderActiveStep()
        }
    }

    /**
     * `repeatOnLifecycle` starts the poller each time the screen reaches STARTED and cancels it
     * when the screen drops below STARTED, so it polls only while the screen is visible.
     */
    private fun startForegroundPendingPoller() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                PendingPollerCoroutine(this@AccountLicenseActivity)(this)
            }
        }
    }

    /**
     * Rebuilds all six pills on every call, highlighting the one whose key equals `activeStep`. A
     * tap jumps straight to that step with no check of login or license state.
     */
    internal fun renderStepTabs() {
        stepTabsContainer.removeAllViews()
        val steps = listOf(
            "REGISTER" to "1. Setup Store",
            "LOGIN" to "2. Account Login",
            "PLANS" to "3. Plans",
            "GATEWAYS" to "4. Payment / TID",
            "PENDING" to "5. Pending",
            "BANNED" to "Status Alert"
        )

        for ((key, label) in steps) {
            val isOn = activeStep == key
            val pill = TextView(this).apply {
                text = label
                textSize = 12f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setPadding(dp(12), dp(7), dp(12), dp(7))
                setBackgroundResource(if (isOn) R.drawable.sk_pill_active else R.drawable.sk_pill_idle)
                setTextColor(ContextCompat.getColor(this@AccountLicenseActivity, if (isOn) R.color.sk_white else R.color.sk_ink))
                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                lp.marginEnd = dp(6)
                layoutParams = lp
                setOnClickListener {
                    activeStep = key
                    renderStepTabs()
                    renderActiveStep()
                }
            }
            stepTabsContainer.addView(pill)
        }
    }

    /**
     * Drops the previous step's views and the countdown reference before building the new step. A
     * key matching no branch leaves the area empty.
     */
    internal fun renderActiveStep() {
        accountStepContent.removeAllViews()
        liveCountdownView = null
        when (activeStep) {
            "REGISTER" -> renderRegisterStep()
            "LOGIN" -> renderLoginStep()
            "PLANS" -> renderPlansStep()
            "GATEWAYS" -> renderGatewaysStep()
            "PENDING" -> renderPendingStep()
            "BANNED" -> renderBannedStep()
        }
    }

    // -------- Step 1: REGISTER --------
    private fun renderRegisterStep() {
        // Built in a coroutine because the business profile is read as a flow; only its first
        // value, or null, is used to prefill the fields.
        lifecycleScope.launch {
            // Get profile pre-fill
            val profile = repo.observeBusinessProfile().firstOrNull()

            // Cleared again because the card is only added after the profile read finishes. By
            // then the container may already hold content, or another step may be shown.
            if (activeStep != "REGISTER") return@launch
            accountStepContent.removeAllViews()
            val card = makeCard()
            card.addView(makeSectionTitle("REGISTER STORE ACCOUNT (PRE-FILLED FROM PROFILE)"))
            card.addView(makeSubtitle("Create your Northwind account once. After registration, log in with your Account Login Password."))

            // With no profile, every field starts empty except the city, which defaults to Lahore.
            val shopIn = makeInput("Shop / Business Name *", profile?.name ?: "")
            val ownerIn = makeInput("Owner Full Name *", profile?.ownerName ?: "")
            val phoneIn = makeInput("Phone Number *", profile?.phone ?: "", InputType.TYPE_CLASS_PHONE)
            val emailIn = makeInput("Email Address", profile?.email ?: "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            val cityIn = makeInput("City *", profile?.city ?: "Lahore")
            val passIn = makeInput("Account Login Password (min 6 chars) *", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

            card.addView(shopIn)
            card.addView(ownerIn)
            card.addView(phoneIn)
            card.addView(emailIn)
            card.addView(cityIn)
            card.addView(passIn)

            // The busy flag is passed into the submit handler, and the password field always
            // starts empty.
            val isBusy = Ref.BooleanRef()

            val btnSubmit = makeBtn(
                "Register Store & Continue to Login", R.drawable.sk_btn_emerald,
                RegisterSubmitClick(isBusy, shopIn, ownerIn, phoneIn, emailIn, cityIn, passIn, this@AccountLicenseActivity)
            )
            card.addView(btnSubmit)
            accountStepContent.addView(card)
        }
    }

    // -------- Step 2: LOGIN --------
    private fun renderLoginStep() {
        // The id field is prefilled with the phone number kept by the store, and the password
        // field always starts empty.
        val card = makeCard()
        card.addView(makeSectionTitle("ACCOUNT LOGIN"))
        card.addView(makeSubtitle("Sign in using the Phone Number and Account Login Password created in your Setup Wizard."))

        val idIn = makeInput("Phone Number or Username *", accountStore.getRegisteredPhone())
        val passIn = makeInput("Account Login Password *", "", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

        // Starts hidden; the login handler receives it so it can show a message there.
        val tvError = TextView(this).apply {
            textSize = 13f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@AccountLicenseActivity, R.color.sk_rose_dark))
            visibility = View.GONE
            setPadding(0, dp(4), 0, dp(8))
        }

        card.addView(idIn)
        card.addView(passIn)
        card.addView(tvError)

        // A new busy flag is created each time the step is rendered and handed to `onLoginClick`
        // on every tap.
        val isBusy = Ref.BooleanRef()
        card.addView(makeBtn("Sign In to Account", R.drawable.sk_btn_blue) {
            onLoginClick(idIn, passIn, tvError, isBusy)
        })
        accountStepContent.addView(card)
    }

    // -------- Step 3: PLANS --------
    private fun renderPlansStep() {
        // The snapshot is read once here, so the plan name and state shown stay as they were at
        // render time until the next render.
        val snap = accountStore.getLicenseSnapshot()

        // Live Status Card
        val statusCard = makeCard()
        statusCard.addView(makeSectionTitle("CURRENT SUBSCRIPTION STATUS"))
        val planTitleText = snap.planName.ifBlank { "No Active Plan" }
        val stateText = snap.status.name
        val metaInfo = TextView(this@AccountLicenseActivity).apply {
            text = "$planTitleText ($stateText)"
            textSize = 17f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@AccountLicenseActivity, R.color.sk_ink))
            setPadding(0, dp(4), 0, dp(4))
        }
        statusCard.addView(metaInfo)

        // Live Smooth-Decreasing Countdown
        val countdownTv = TextView(this@AccountLicenseActivity).apply {
            textSize = 15f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@AccountLicenseActivity, R.color.sk_primary))
            setPadding(0, dp(4), 0, dp(4))
        }
        // Registers this view with the ticker and fills it at once, so it does not sit empty for
        // up to a second.
        liveCountdownView = countdownTv
        updateCountdownText()
        statusCard.addView(countdownTv)

        accountStepContent.addView(statusCard)

        // Select Plan Header
        val listHeader = TextView(this@AccountLicenseActivity).apply {
            text = "AVAILABLE SUBSCRIPTION PLANS (DYNAMIC FROM SERVER)"
            textSize = 11f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@AccountLicenseActivity, R.color.sk_muted))
            setPadding(0, dp(8), 0, dp(8))
        }
        accountStepContent.addView(listHeader)

        // An empty list covers both "not loaded yet" and "a failed sync"; the placeholder asks the
        // user to sync.
        if (loadedPlans.isEmpty()) {
            val placeholder = makeCard()
            placeholder.addView(makeSubtitle("Loading plans from https://northwind.example/api/v1/app/plans... Tap Sync at top right to refresh."))
            accountStepContent.addView(placeholder)
        } else {
            for (p in loadedPlans) {
                val pCard = makeCard()
                val titleLine = TextView(this@AccountLicenseActivity).apply {
                    // Adds a plural s only when months is above 1, e.g. 1 gives "1 Month" and 3
                    // gives "3 Months".
                    text = "${p.name} · Rs ${p.priceRupees} (${p.months} Month${if (p.months > 1) "s" else ""})"
                    textSize = 16f
                    setTypeface(null, android.graphics.Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(this@AccountLicenseActivity, R.color.sk_ink))
                }
                pCard.addView(titleLine)
                if (p.features.isNotEmpty()) {
                    pCard.addView(makeSubtitle(p.features.joinToString(" · ")))
                }
                
                // Choosing a plan records it and moves straight to the gateway step.
                val selectBtn = makeBtn("Select ${p.name}", R.drawable.sk_btn_emerald) {
                    selectedPlan = p
                    activeStep = "GATEWAYS"
                    renderStepTabs()
                    renderActiveStep()
                }
                selectBtn.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)).apply {
                    topMargin = dp(8)
                }
                pCard.addView(selectBtn)
                accountStepContent.addView(pCard)
            }
        }
    }

    // -------- Step 4: GATEWAYS --------
    private fun renderGatewaysStep() {
        // Falls back to the first loaded plan when none was picked; with no plans loaded, the
        // header shows generic instructions instead.
        val plan = selectedPlan ?: loadedPlans.firstOrNull()
        
        val headerCard = makeCard()
        headerCard.addView(makeSectionTitle("SUBSCRIPTION PAYMENT GATEWAYS"))
        headerCard.addView(makeSubtitle(
            if (plan != null) "Selected Plan: ${plan.name} — Rs ${plan.priceRupees} (${plan.months} month${if (plan.months > 1) "s" else ""})"
            else "Choose a payment gateway below and submit your Transaction ID (TID)."
        ))
        accountStepContent.addView(headerCard)

        // Gateway list
        if (loadedGateways.isNotEmpty()) {
            for (gw in loadedGateways) {
                val gCard = makeCard()
                val gTitle = TextView(this@AccountLicenseActivity).apply {
                    text = gw.name
                    textSize = 16f
                    setTypeface(null, android.graphics.Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(this@AccountLicenseActivity, R.color.sk_primary))
                }
                gCard.addView(gTitle)

                val infoText = TextView(this@AccountLicenseActivity).apply {
                    // The IBAN and Note lines are appended only when those fields are non-blank.
                    text = "Account Title: ${gw.accountTitle}\nAccount Number: ${gw.accountNumber}".let {
                        if (gw.iban.isNotBlank()) "$it\nIBAN: ${gw.iban}" else it
                    }.let {
                        if (gw.instructions.isNotBlank()) "$it\nNote: ${gw.instructions}" else it
                    }
                    textSize = 13.5f
                    setPadding(0, dp(6), 0, dp(8))
                    setTextColor(ContextCompat.getColor(this@AccountLicenseActivity, R.color.sk_ink))
                }
                gCard.addView(infoText)

                // Copy Action
                val copyBtn = makeBtn("Copy Account Number (${gw.accountNumber})", R.drawable.sk_pill_idle) {
                    // Copies the account number as plain text, then marks this gateway as the
                    // selected one.
                    val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("Account Number", gw.accountNumber))
                    Toast.makeText(this@AccountLicenseActivity, "Copied ${gw.accountNumber}", Toast.LENGTH_SHORT).show()
                    selectedGateway = gw
                }
                copyBtn.setTextColor(ContextCompat.getColor(this@AccountLicenseActivity, R.color.sk_ink))
                gCard.addView(copyBtn)
                accountStepContent.addView(gCard)
            }
        } else {
            val empty = makeCard()
            empty.addView(makeSubtitle("No active payment gateways returned by server yet. Tap Sync to reload."))
            accountStepContent.addView(empty)
        }

        // TID Submission Box
        val tidCard = makeCard()
        tidCard.addView(makeSectionTitle("SUBMIT PAYMENT TRANSACTION ID (TID)"))
        val tidIn = makeInput("Transaction ID (TID / Reference #) *", "")
        tidCard.addView(tidIn)

        tidCard.addView(makeBtn("Submit TID for Verification", R.drawable.sk_btn_emerald) {
            // Checked before validation, so a tap during a running submit does nothing, not even a
            // toast.
            if (isPayStartInFlight) return@makeBtn
            val tidVal = tidIn.text.toString().trim()
            // A trimmed length under 4 is rejected here and the flag is left unchanged.
            if (tidVal.length < 4) {
                Toast.makeText(this@AccountLicenseActivity, "Please enter a valid Transaction ID (TID).", Toast.LENGTH_SHORT).show()
                return@makeBtn
            }
            // Falls back to the first loaded plan or gateway, then to fixed literals when nothing
            // is loaded at all.
            val pId = (selectedPlan ?: loadedPlans.firstOrNull())?.code ?: "core"
            val gId = (selectedGateway ?: loadedGateways.firstOrNull())?.id ?: "1"
            // Set before the launch so a quick second tap is already blocked before the coroutine
            // starts.
            isPayStartInFlight = true
            lifecycleScope.launch { runGatewayPayment(pId, gId, tidVal) }
        })
        accountStepContent.addView(tidCard)
    }

    // -------- Step 5: PENDING --------
    private fun renderPendingStep() {
        // The order reference shown and the one in the WhatsApp message come from this single read
        // at render time.
        val snap = accountStore.getLicenseSnapshot()
        val cfg = accountStore.getSupportConfig()

        val card = makeCard()
        card.addView(makeSectionTitle("PAYMENT VERIFICATION IN PROGRESS"))

        val refText = TextView(this@AccountLicenseActivity).apply {
            text = "Order Reference: ${snap.pendingOrderNo.ifBlank { "Awaiting review" }}\nStatus: ${snap.status.name}"
            textSize = 15.5f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@AccountLicenseActivity, R.color.sk_ink))
            setPadding(0, dp(6), 0, dp(6))
        }
        card.addView(refText)
        card.addView(makeSubtitle("This screen checks status automatically every 20 seconds while open. Your local khata records remain 100% viewable and exportable."))

        // Runs the same sync as the refresh button, with a toast; an ACTIVE status then returns
        // the screen to the plans step.
        val checkBtn = makeBtn("Check Status Now", R.drawable.sk_btn_blue) {
            syncAndDetermineStep(showToast = true)
        }
        checkBtn.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(46)).apply { topMargin = dp(10) }
        card.addView(checkBtn)

        val waBtn = makeBtn("Contact WhatsApp Support (${cfg.whatsapp})", R.drawable.sk_btn_emerald) {
            openWhatsAppSupport("Assalam-o-Alaikum, please verify Smart Khata AI order ${snap.pendingOrderNo} for shop ${accountStore.getShopUuid()}.")
        }
        waBtn.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(46)).apply { topMargin = dp(8) }
        card.addView(waBtn)

        accountStepContent.addView(card)
    }

    // -------- Step 6: BANNED --------
    private fun renderBannedStep() {
        // When the stored ban reason is blank, a fixed message is shown instead.
        val snap = accountStore.getLicenseSnapshot()
        val cfg = accountStore.getSupportConfig()

        val card = makeCard()
        val alert = TextView(this@AccountLicenseActivity).apply {
            text = "ACCOUNT SUSPENDED BY ADMIN"
            textSize = 12f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@AccountLicenseActivity, R.color.sk_rose_dark))
        }
        card.addView(alert)

        val title = TextView(this@AccountLicenseActivity).apply {
            text = snap.bannedReason.ifBlank { "Account suspended by administrator. Please contact Northwind support." }
            textSize = 16f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@AccountLicenseActivity, R.color.sk_ink))
            setPadding(0, dp(8), 0, dp(8))
        }
        card.addView(title)

        card.addView(makeSubtitle("Store ID: ${accountStore.getShopUuid().ifBlank { "N/A" }}\nSupport Hours: ${cfg.hours}\n\nImportant: Your offline bookkeeping records are NOT deleted. You can still view all parties, statements, and export a full local backup from Settings."))

        val waBtn = makeBtn("Contact Support on WhatsApp", R.drawable.sk_btn_rose) {
            openWhatsAppSupport("Hello Northwind Support, my Smart Khata AI store (${accountStore.getShopUuid()}) shows suspended. Please assist.")
        }
        waBtn.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)).apply { topMargin = dp(12) }
        card.addView(waBtn)

        accountStepContent.addView(card)
    }

    /**
     * Keeps only the digits of the configured number, e.g. "+1 (555) 010-2000" becomes
     * 15550102000, and URL-encodes the message into a WhatsApp chat link.
     */
    private fun openWhatsAppSupport(message: String) {
        val cfg = accountStore.getSupportConfig()
        val digits = cfg.whatsapp.replace(Regex("[^0-9]"), "")
        val url = "https://wa.me/$digits?text=${Uri.encode(message)}"
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Throwable) {
            Toast.makeText(this, "WhatsApp support: +$digits", Toast.LENGTH_LONG).show()
        }
    }

    // --- UI FACTORY HELPERS ---
    private fun makeCard(): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.sk_card)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(12)
            }
        }
    }

    private fun makeSectionTitle(textStr: String): TextView {
        return TextView(this).apply {
            text = textStr
            textSize = 11f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@AccountLicenseActivity, R.color.sk_primary))
        }
    }

    private fun makeSubtitle(textStr: String): TextView {
        return TextView(this).apply {
            text = textStr
            textSize = 13f
            setPadding(0, dp(4), 0, dp(10))
            setTextColor(ContextCompat.getColor(this@AccountLicenseActivity, R.color.sk_muted))
        }
    }

    /**
     * The initial text comes from `setText`, so prefilled values can be edited; the hint shows
     * only once the field is empty.
     */
    private fun makeInput(hintStr: String, initial: String, inputTypeFlags: Int = InputType.TYPE_CLASS_TEXT): EditText {
        return EditText(this).apply {
            hint = hintStr
            setText(initial)
            inputType = inputTypeFlags
            setBackgroundResource(R.drawable.sk_input_box)
            setPadding(dp(14), dp(11), dp(14), dp(11))
            textSize = 14f
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(10)
            }
        }
    }

    /**
     * Buttons are styled TextViews; `minHeight` keeps them at least 46 dp, and callers may still
     * replace the layout params to set a fixed height.
     */
    private fun makeBtn(label: String, bgRes: Int, onClick: () -> Unit): TextView {
        return TextView(this).apply {
            text = label
            textSize = 13.5f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            minHeight = dp(46)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            setBackgroundResource(bgRes)
            setOnClickListener { onClick() }
        }
    }

    /**
     * Truncates rather than rounds, e.g. at density 2.75, dp(12) gives 33 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Being a data class, it supplies the component functions that let four values be destructured
     * in one `val` declaration.
     */
    data class Quad<A, B, C, D>(
        val first: A,
        val second: B,
        val third: C,
        val fourth: D
    )

    companion object {
        /** JVM system property that points the client at another backend; unset, the client's own URL stands. */
        const val API_BASE_URL_PROPERTY = "smartkhata.apiBaseUrl"
    }
}
