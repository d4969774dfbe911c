/*
 * Drives the account and licence screen, the licence worker and the API client against a local
 * backend supplied by the JUnit rule. It checks the registration, login, plan, payment, pending,
 * approval and banned flows as a user sees them: through toasts, the active step and status
 * labels. Each test reads and writes the same secure account store the screen uses, so state
 * seeded through the store or the client shows up when the activity opens, and the results of taps
 * land back in the store. Helpers fill the visible step's fields, tap a button by its text and
 * wait for the toast that action raises.
 */
package com.nortavia.smartkhata

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.nortavia.smartkhata.account.model.ApiErrorCode
import com.nortavia.smartkhata.account.model.ApiResult
import com.nortavia.smartkhata.account.model.LicenseSnapshot
import com.nortavia.smartkhata.account.model.ServerLicenseStatus
import com.nortavia.smartkhata.account.net.NortaViaApiClient
import com.nortavia.smartkhata.account.store.SecureAccountStore
import com.nortavia.smartkhata.account.worker.LicenseSyncWorker
import com.nortavia.smartkhata.ui.AccountLicenseActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountLicenseTest {
    /**
     * The rule runs the backend for each test, and the client below takes its base URL from it.
     */
    @get:Rule val backend = StandInBackend()
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the store is built only once the test runs and the Robolectric application exists;
     * it is the same store the activity and the worker see.
     */
    private val store by lazy { SecureAccountStore(context) }
    /**
     * Talks to the rule's backend directly, so tests can set up accounts without going through the
     * screen.
     */
    private val client by lazy { NortaViaApiClient(store, backend.stub.baseUrl()) }

    /**
     * setup() takes the activity through create, start and resume, so the first sync has already
     * been started when it returns.
     */
    private fun open(): AccountLicenseActivity = Robolectric.buildActivity(AccountLicenseActivity::class.java).setup().get()

    /**
     * The container that holds whatever the current step shows; fill and tap search only inside
     * it.
     */
    private fun AccountLicenseActivity.content() = window.decorView.byId(R.id.accountStepContent)

    private fun AccountLicenseActivity.toastAfter(text: String, vararg fields: Pair<String, String>): String {
        // Cleared first so that an earlier toast cannot satisfy the wait below and be returned as
        // this action's answer.
        ShadowToast.reset()
        fill(content(), *fields)
        content().tap(text)
        // Waits through the screen's background work, because the toast arrives only after the
        // request or check finishes.
        idleUntil("toast after $text") { lastToast() != null }
        return lastToast()!!
    }

    private fun registerAndLogIn() {
        // The empty argument leaves that optional field blank; registration alone leaves no
        // signed-in session, so a login follows.
        assertTrue(client.registerStoreSetup("Ali General Store", "Ali Raza", "03001234567", "Lahore", "", "secret123") is ApiResult.Success)
        assertTrue(client.authLogin("03001234567", "secret123") is ApiResult.Success)
    }

    @Test fun syncRegisterAndLogin() {
        val a = open()
        assertEquals("REGISTER", a.activeStep)
        // The screen syncs with the backend on open; with no licence yet, the status reads NONE
        // and the plan reads None.
        idleUntil("synced") { a.window.decorView.text(R.id.tvAccountSubStatus) == "Status: NONE · Plan: None" }
        idleUntil("register card") { a.content().texts().contains("Register Store & Continue to Login") }
        val fields = arrayOf("Shop" to "Ali General Store", "Owner" to "Ali Raza", "Phone" to "0300 1234567", "City" to "Lahore")
        // A four-character password fails the six-character minimum, so the register step stays
        // and only the toast changes.
        assertEquals("Please fill all required fields and a 6+ char password.",
            a.toastAfter("Register Store & Continue to Login", *fields, "Account Login Password" to "abcd"))
        assertEquals("Account registered! Please log in with your password.",
            a.toastAfter("Register Store & Continue to Login", *fields, "Account Login Password" to "secret123"))
        assertEquals("LOGIN", a.activeStep)
        // Registration also writes the shop name into the local business profile, which is read
        // here straight from the repository.
        assertEquals("Ali General Store", runBlocking { (a.application as SmartKhataApp).repository.getBusinessProfileOnce()!!.name })

        // Signing in with a phone other than the one just registered is refused with this message,
        // and the step does not change.
        assertEquals("Please use your own Account", a.toastAfter("Sign In to Account", "Phone Number or Username" to "03009999999", "Account Login Password" to "secret123"))
        assertEquals("Signed in successfully.", a.toastAfter("Sign In to Account", "Phone Number or Username" to "03001234567", "Account Login Password" to "secret123"))
        assertEquals("PLANS", a.activeStep)
        // Plans appear only after the backend's plan list has been fetched, which happens after
        // login.
        idleUntil("plans from the stand-in") { a.content().texts().contains("Core Yearly · Rs 4800 (12 Months)") }

        ShadowToast.reset()
        // The refresh button runs a sync on its own and reports the status it got back.
        a.window.decorView.byId(R.id.btnRefreshLicense).performClick()
        idleUntil("refresh toast") { lastToast() == "Synced: NONE" }
    }

    /**
     * Follows a purchase from plan choice to a submitted transaction ID that stays pending, then
     * checks the periodic poller and the support link.
     */
    @Test fun plansGatewaysTidPendingPollerAndSupport() {
        registerAndLogIn()
        val a = open()
        assertEquals("PLANS", a.activeStep)
        idleUntil("plans") { a.content().texts().contains("Core Monthly · Rs 500 (1 Month)") }
        // With no active licence, the countdown shows all zeros.
        assertTrue(a.content().texts().contains("Remaining Time: 00d : 00h : 00m : 00s"))
        a.content().tap("Select Core Monthly")
        assertEquals("GATEWAYS", a.activeStep)
        assertTrue(a.content().texts().contains("Selected Plan: Core Monthly — Rs 500 (1 month)"))
        // Tapping the account-number button puts that number on the system clipboard, which is
        // checked below.
        a.content().tap("Copy Account Number (0123456789012)")
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("0123456789012", clip.getItemAt(0).text.toString())

        // A two-character ID is refused and no order is created.
        assertEquals("Please enter a valid Transaction ID (TID).", a.toastAfter("Submit TID for Verification", "Transaction ID" to "12"))
        assertEquals("TID submitted! Order #ORD-00001 pending approval.", a.toastAfter("Submit TID for Verification", "Transaction ID" to "TX123456"))
        assertEquals("PENDING", a.activeStep)
        assertTrue(a.content().texts().contains("Order Reference: ORD-00001\nStatus: PENDING"))
        // Submitting the ID stores a PENDING snapshot and the order number, so a later launch can
        // reopen on the pending step.
        assertEquals(ServerLicenseStatus.PENDING, store.getLicenseSnapshot().status)
        assertEquals("ORD-00001", store.getPendingOrderNo())

        assertEquals("Synced: PENDING", a.toastAfter("Check Status Now"))
        assertEquals("PENDING", a.activeStep)
        // The time of the manual check, used below to prove that the poller made a later check.
        val checkedAt = store.getLicenseSnapshot().lastCheckWallMs
        // Five milliseconds pass so that the poller's wall-clock reading is strictly greater than
        // checkedAt, even on a coarse clock.
        Thread.sleep(5)
        // Advances the main looper by 20 seconds of fake time so that a poller scheduled on it
        // gets to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        idleUntil("poller checked the order") { store.getLicenseSnapshot().lastCheckWallMs > checkedAt }
        // The backend still reports the order as pending, so the poller leaves the screen on
        // PENDING.
        assertEquals(ServerLicenseStatus.PENDING, store.getLicenseSnapshot().status)
        assertEquals("PENDING", a.activeStep)

        a.content().tap("Contact WhatsApp Support (+92 300 1112233)")
        // The support button launches an ACTION_VIEW intent, which the shadow records instead of
        // starting another app.
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.dataString!!.startsWith("https://wa.me/923001112233?text="))
    }

    @Test fun approvalSeenByCheckStatusLeavesPending() {
        // test-only server whose review approves the order once the test says so
        var wire = "pending"
        // Port 0 lets the system pick a free loopback port, which is read back below through
        // server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // One handler answers every path under the API prefix with the same licence body; wire is
        // read on each request, so changing it changes later answers.
        server.createContext("/api/v1/") { ex ->
            val out = """{"success":true,"data":{"license":{"status":"$wire","plan_name":"Core Monthly"}}}""".toByteArray()
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.start()
        try {
            // The activity reads its base URL from this system property, which points it at the
            // server above instead of the rule's backend.
            System.setProperty(AccountLicenseActivity.API_BASE_URL_PROPERTY, "http://127.0.0.1:${server.address.port}/api/v1/")
            // A PENDING snapshot with an order number makes the screen open on the pending step.
            store.saveLicenseSnapshot(LicenseSnapshot(status = ServerLicenseStatus.PENDING, pendingOrderNo = "ORD-00001"))
            val a = open()
            idleUntil("synced") { a.window.decorView.text(R.id.tvAccountSubStatus) == "Status: PENDING · Plan: Core Monthly" }
            assertEquals("PENDING", a.activeStep)
            // The server now answers approved, which maps to ACTIVE.
            wire = "approved"
            assertEquals("Synced: ACTIVE", a.toastAfter("Check Status Now"))
            // An active licence moves the screen back to the plans step and clears the stored
            // pending order number to empty.
            assertEquals("PLANS", a.activeStep)
            assertEquals("", store.getPendingOrderNo())
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0)
        }
    }

    @Test fun bannedSnapshotShowsBannedStep() {
        // Only the stored snapshot decides this case: the banned step and its reason show as soon
        // as the activity opens.
        store.saveLicenseSnapshot(LicenseSnapshot(status = ServerLicenseStatus.BANNED, bannedReason = "Chargeback on order"))
        val a = open()
        assertEquals("BANNED", a.activeStep)
        assertTrue(a.content().texts().containsAll(listOf("ACCOUNT SUSPENDED BY ADMIN", "Chargeback on order")))
    }

    /**
     * Runs the licence sync worker directly and checks that it copies the backend's config and
     * licence into the store, and that it asks for a retry when the server cannot be reached.
     */
    @Test fun workerRefreshesStoredConfigAndLicence() {
        registerAndLogIn()
        // Before any sync, the stored support config holds 360 minutes; the backend's config gives
        // 60.
        assertEquals(360, store.getSupportConfig().syncMinutes)
        val result = runBlocking { TestListenableWorkerBuilder<LicenseSyncWorker>(context).build().doWork() }
        assertTrue(result is ListenableWorker.Result.Success)
        assertEquals(60, store.getSupportConfig().syncMinutes)
        // A nonzero check time shows that the worker recorded the sync.
        assertTrue(store.getLicenseSnapshot().lastCheckWallMs > 0)
        assertEquals(ServerLicenseStatus.NONE, store.getLicenseSnapshot().status)

        // The worker honours the same base URL property as the activity; this address is expected
        // to refuse connections, as the Retry result shows.
        System.setProperty(AccountLicenseActivity.API_BASE_URL_PROPERTY, "http://127.0.0.1:9/api/v1/")
        val offline = runBlocking { TestListenableWorkerBuilder<LicenseSyncWorker>(context).build().doWork() }
        assertTrue(offline is ListenableWorker.Result.Retry)
    }

    /**
     * Exercises the client's session lifecycle: registration, the missing-token error, login, a
     * token refresh with replay, and logout.
     */
    @Test fun clientRegisterMeRefreshReplayAndLogout() {
        assertTrue(client.authRegister("Ali Raza", "03001234567", "secret123", "Ali General Store", "Lahore") is ApiResult.Success)
        // Registration saves a shop UUID in the store.
        assertTrue(store.getShopUuid().isNotBlank())
        // Registering stores no access token, so this call fails with NO_TOKEN.
        assertEquals(ApiErrorCode.NO_TOKEN, (client.fetchAuthMe() as ApiResult.Failure).errorCode)
        assertTrue(client.authLogin("03001234567", "secret123") is ApiResult.Success)
        val me = client.fetchAuthMe() as ApiResult.Success
        assertEquals("03001234567", me.data.getJSONObject("user").getString("phone"))

        // an expired access token: one refresh, then the call is replayed with the new token
        store.saveTokens("expired-token", store.getRefreshToken(), "owner")
        val lic = client.fetchAppLicense(true)
        assertTrue(lic is ApiResult.Success)
        // A changed access token shows that the refresh really happened before the licence call
        // was replayed.
        assertNotEquals("expired-token", store.getAccessToken())

        assertTrue(client.authLogout() is ApiResult.Success)
        // Logout empties both tokens, so the next authenticated call fails.
        assertEquals("", store.getAccessToken())
        assertEquals("", store.getRefreshToken())
        assertTrue(client.fetchAuthMe() is ApiResult.Failure)
    }
}
