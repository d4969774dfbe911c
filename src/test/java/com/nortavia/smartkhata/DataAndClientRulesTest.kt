/*
 * Checks repository rules against the Room database, and how the API client handles bad server
 * answers and the checks it makes before any request. Each repository test runs inside runBlocking
 * against the application's repository, and forgetDatabase runs after every test. The client tests
 * pair an in-memory account store with a loopback HttpServer that answers every path with one
 * fixed status and body.
 */
package com.nortavia.smartkhata

import com.nortavia.smartkhata.account.model.ApiErrorCode
import com.nortavia.smartkhata.account.model.ApiResult
import com.nortavia.smartkhata.account.net.NortaViaApiClient
import com.nortavia.smartkhata.account.store.InMemoryAccountStore
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Repository rules under Room, and the API client's error paths. */
@RunWith(RobolectricTestRunner::class)
class DataAndClientRulesTest {
    /**
     * A getter, so each use reads the current application's repository.
     */
    private val repo get() = (RuntimeEnvironment.getApplication() as SmartKhataApp).repository
    private val today = com.nortavia.smartkhata.core.domain.DateUtils.todayLocalDate()

    @After fun closeDatabase() = forgetDatabase()

    @Test fun ledgerInsertIsIdempotentAndBalanceIsGaveMinusGot() = runBlocking {
        val id = repo.createParty("Ali", "", "customer", "").getOrThrow()
        // The same UUID sent twice inserts only once; 100 gave becomes 10000 paisa.
        repo.addLedgerEntryIdempotent("uuid-1", id, "GAVE", "100", today, "")
        repo.addLedgerEntryIdempotent("uuid-1", id, "GAVE", "100", today, "")
        // Direction is accepted in lower case; 250 got is 25000 paisa, so the balance is 10000 −
        // 25000 = −15000 over two entries.
        repo.addLedgerEntryIdempotent("uuid-2", id, "got", "250", today, "")
        val party = repo.observePartyWithBalance(id).first()!!
        assertEquals(-15000L, party.balancePaisa)
        assertEquals(2, party.entryCount)
        // An ID with no matching party throws with this message instead of inserting.
        val missing = runCatching { repo.addLedgerEntryIdempotent("uuid-3", 999, "GAVE", "1", today, "") }
        assertEquals("Selected party does not exist.", missing.exceptionOrNull()?.message)
    }

    @Test fun partyDuplicatesAreByNameAndTypeAndCategoriesInUseStay() = runBlocking {
        // The same name is allowed when the type differs.
        repo.createParty("Ali", "", "CUSTOMER", "").getOrThrow()
        val supplier = repo.createParty("Ali", "", "SUPPLIER", "").getOrThrow()
        val other = repo.createParty("Bilal", "", "SUPPLIER", "").getOrThrow()
        // Renaming another supplier to an existing supplier's name is refused.
        assertEquals("Another supplier named \"Ali\" already exists.", repo.updateParty(other, "Ali", "", "SUPPLIER", "").exceptionOrNull()?.message)
        // Updating a party while keeping its own name does not count as a duplicate.
        assertTrue(repo.updateParty(supplier, "Ali", "0300-1234567", "SUPPLIER", "Market road").isSuccess)

        val categoryId = repo.addCategory("Packaging", "EXPENSE").getOrThrow()
        repo.addCashEntryIdempotent("cash-1", "EXPENSE", categoryId, "10", today, "")
        // A category that cash entries reference cannot be deleted, and the message gives the
        // count.
        assertEquals("Cannot delete category because 1 cash entries use it.", repo.deleteCategorySafe(categoryId).exceptionOrNull()?.message)
        // The monthly total is keyed by the year-month prefix of the date; 10 rupees is 1000
        // paisa.
        assertEquals(1000L, repo.observeMonthlyCashTotal("EXPENSE", today.substring(0, 7)).first())
        // A range that holds no entries returns an empty history.
        assertEquals(0, repo.observeUnifiedHistory("2020-01-01", "2020-12-31").first().size)
    }

    private fun serve(status: Int, body: String): HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val bytes = body.toByteArray()
                // A length of −1 tells the HttpServer to send no body, which the empty-body case
                // needs.
                ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }

    @Test fun clientMapsBrokenAnswersAndChecksLocallyFirst() {
        // Each case gives a status, a body and the error code the client must map them to; 402
        // maps to PLAN_EXPIRED even with an empty code.
        for ((status, body, expected) in listOf(
            Triple(500, "", ApiErrorCode.SERVER_ERROR),
            Triple(200, "<html>", ApiErrorCode.MALFORMED_RESPONSE),
            Triple(402, """{"success":false,"code":"","message":"pay"}""", ApiErrorCode.PLAN_EXPIRED),
        )) {
            val server = serve(status, body)
            // This base URL has no trailing slash.
            val client = NortaViaApiClient(InMemoryAccountStore(), "http://127.0.0.1:${server.address.port}/api/v1")
            assertEquals(expected, (client.fetchPlans() as ApiResult.Failure).errorCode)
            server.stop(0)
        }
        // Saves a local identity so that login can compare the typed phone against it.
        val store = InMemoryAccountStore().apply { saveSetupAccountIdentity("03001234567", "03001234567", "secret123") }
        val offline = NortaViaApiClient(store, "http://127.0.0.1:9/api/v1/")
        // A different phone is refused as a device mismatch rather than failing as offline, so it
        // is checked before any connection.
        assertEquals(ApiErrorCode.DEVICE_MISMATCH, (offline.authLogin("03009999999", "secret123") as ApiResult.Failure).errorCode)
        // The same number written in international form with spaces passes the local check, so the
        // client tries the network and reports offline.
        assertEquals(ApiErrorCode.NETWORK_OFFLINE, (offline.authLogin("+92 300 1234567", "secret123") as ApiResult.Failure).errorCode)
        // A short, padded transaction ID gives UNKNOWN rather than the offline code.
        assertEquals(ApiErrorCode.UNKNOWN, (offline.confirmPaymentOrder("ORD-1", " 123 ") as ApiResult.Failure).errorCode)
    }
}
