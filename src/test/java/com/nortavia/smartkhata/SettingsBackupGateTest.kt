/*
 * Checks the settings screen under Robolectric: profile validation and the header it feeds, a
 * backup export and restore round trip that refuses bad files, and a pending licence that blocks
 * new entries but not export. Pickers are answered through Robolectric shadows. pickDocument
 * replies to the activity's next started-for-result intent with a URI, and importDocument
 * registers file bytes under that URI before going through Import Backup and the restore
 * confirmation. dataWithoutTimestamp makes two exports of equal data comparable as strings.
 */
package com.nortavia.smartkhata

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import com.nortavia.smartkhata.account.model.LicenseSnapshot
import com.nortavia.smartkhata.account.model.ServerLicenseStatus
import com.nortavia.smartkhata.account.store.SecureAccountStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsBackupGateTest : MainScreen() {

    /** Answers the document picker the last button opened with [uri]. */
    private fun pickDocument(expectedAction: String, uri: Uri) {
        // Takes the next queued start-for-result, so each call answers exactly one button press,
        // and checks that it is the expected picker action.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(expectedAction, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // An always-true condition just idles the main looper once, so the result is handled
        // before returning.
        idleUntil { true }
    }

    private fun dataWithoutTimestamp(): String =
        JSONObject(runBlocking { activity.backupManager.exportToJsonString() }).apply { remove("exportedAt") }.toString()

    private fun importDocument(uri: Uri, bytes: ByteArray) {
        // Clearing toasts first makes the wait below end only on this import's answer, not on an
        // earlier toast.
        ShadowToast.reset()
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        tab(R.id.navBtnSettings)
        root.tap("Import Backup")
        pickDocument(Intent.ACTION_OPEN_DOCUMENT, uri)
        assertTrue(sheetView().texts().any { it.contains("will be replaced") })
        confirm("Restore")
        idleUntil("import answered") { lastToast() != null }
    }

    @Test fun businessProfileValidationAndHeader() {
        tab(R.id.navBtnSettings)
        ShadowToast.reset()
        submitSheet("Edit Business Profile", "Save Profile", "Shop" to "Ali General Store", "Owner" to "Ali Raza",
            "Phone" to "030012345", "City" to "Lahore")
        // "030012345" has nine digits and is refused, while "0300 1234567" has eleven digits and a
        // space and is accepted.
        assertEquals("Valid phone number is required.", savedOrToast())
        sheetView().input("Phone").setText("0300 1234567")
        sheetView().tap("Save Profile")
        idleUntil("saved") { !latestSheet().isShowing }
        // The subtitle joins owner, city and the PKR currency with middle dots.
        idleUntil("header") { root.text(R.id.tvHeaderBusinessName) == "Ali General Store" && root.text(R.id.tvHeaderSubtitle) == "Ali Raza · Lahore · PKR" }
        idleUntil("settings tab shows profile") { root.byId(R.id.tabContentContainer).texts().contains("Ali General Store") }
    }

    @Test fun exportThenImportRestoresExactlyAndRefusesBadFiles() {
        assertNull(addParty("Ali Traders", "0300-1234567"))
        assertNull(addParty("Bilal Foods", "", "SUPPLIER"))
        idleUntil { root.byId(R.id.tabContentContainer).texts().contains("Bilal Foods") }
        root.byId(R.id.tabContentContainer).tapRow("Ali Traders")
        assertNull(addLedgerEntry(R.id.btnPartyYouGave, "1500"))
        assertNull(addLedgerEntry(R.id.btnPartyYouGot, "200"))
        root.byId(R.id.btnPartyBack).performClick()
        runBlocking { app.repository.addCashEntryIdempotent("cash-1", "INCOME", 1, "2500", com.nortavia.smartkhata.core.domain.DateUtils.todayLocalDate(), "sale") }

        val exported = ByteArrayOutputStream()
        val exportUri = Uri.parse("content://docs/backup.json")
        shadowOf(activity.contentResolver).registerOutputStream(exportUri, exported)
        tab(R.id.navBtnSettings)
        root.tap("Export Backup")
        pickDocument(Intent.ACTION_CREATE_DOCUMENT, exportUri)
        idleUntil("export toast") { lastToast()?.startsWith("Backup exported") == true }
        val bytes = exported.toByteArray()
        // The toast reports the exact number of bytes written to the chosen document.
        assertEquals("Backup exported (${bytes.size} bytes).", lastToast())
        val json = JSONObject(String(bytes))
        assertEquals(2, json.getJSONArray("parties").length())
        assertEquals(2, json.getJSONArray("ledgerEntries").length())
        assertEquals(1, json.getJSONArray("cashEntries").length())
        val before = dataWithoutTimestamp()

        // Deleting Ali with his entries and adding Chaudhry Mart gives the restore something to
        // undo.
        val ali = activity.viewModel.allActiveParties.value.first { it.name == "Ali Traders" }
        runBlocking { app.repository.deletePartyAndEntriesCascade(ali.id) }
        runBlocking { app.repository.createParty("Chaudhry Mart", "", "CUSTOMER", "") }

        // Another app's JSON is refused as an invalid backup.
        importDocument(Uri.parse("content://docs/other.json"), """{"app":"com.other.app","schemaVersion":1}""".toByteArray())
        assertTrue(lastToast()!!.startsWith("Restore failed: Invalid Smart Khata AI backup file"))
        // This is the same backup with the cash amount set to 0 paisa, and the whole restore is
        // refused.
        val zeroAmount = JSONObject(String(bytes)).apply { getJSONArray("cashEntries").getJSONObject(0).put("amountPaisa", 0) }
        importDocument(Uri.parse("content://docs/zero.json"), zeroAmount.toString().toByteArray())
        assertEquals("Restore failed: Backup contains an invalid cash amount.", lastToast())
        val changed = dataWithoutTimestamp()
        // After both refused files the changed data is still in place, so a refused restore leaves
        // the database as it was.
        assertTrue(changed.contains("Chaudhry Mart") && !changed.contains("Ali Traders"))

        importDocument(Uri.parse("content://docs/backup-in.json"), bytes)
        assertEquals("Restored 2 parties, 2 ledger entries, and 1 cash entries.", lastToast())
        // The good backup brings back exactly the exported data, apart from the timestamp.
        assertEquals(before, dataWithoutTimestamp())
        // Before replacing data, the restore saved the state it found, still holding Chaudhry
        // Mart, to a safety file.
        assertTrue(File(activity.filesDir, "pre_import_safety_backup.json").readText().contains("Chaudhry Mart"))
    }

    @Test fun pendingLicenceMakesEntriesReadOnlyButExportStaysOpen() {
        assertNull(addParty("Ali Traders", ""))
        idleUntil { root.byId(R.id.tabContentContainer).texts().contains("Ali Traders") }
        val store = SecureAccountStore(activity)
        store.saveLicenseSnapshot(LicenseSnapshot(status = ServerLicenseStatus.PENDING, pendingOrderNo = "ORD-00001"))
        // Pausing and resuming makes the activity pick up the new licence snapshot.
        controller.pause().resume()
        idleUntil("banner") { root.byId(R.id.tvReadOnlyBanner).visibility == View.VISIBLE }
        assertTrue(root.text(R.id.tvReadOnlyBanner).contains("ORD-00001"))
        assertEquals("Pending", root.text(R.id.btnHeaderLicensePill))

        root.byId(R.id.tabContentContainer).tapRow("Ali Traders")
        // In read-only mode the ledger form is refused with the banner's own text.
        assertEquals(root.text(R.id.tvReadOnlyBanner), addLedgerEntry(R.id.btnPartyYouGave, "100"))
        latestSheet().dismiss()
        root.byId(R.id.btnPartyBack).performClick()
        tab(R.id.navBtnCashbook)
        idleUntil { activity.viewModel.categories.value.isNotEmpty() }
        ShadowToast.reset()
        submitSheet("+ Income", "Save Cash Entry", "Amount" to "50")
        assertEquals(root.text(R.id.tvReadOnlyBanner), savedOrToast())
        latestSheet().dismiss()
        // No ledger or cash entry reached the database, so both refusals happened before saving.
        assertEquals(0, runBlocking { activity.backupManager.exportToJsonString() }.let { JSONObject(it) }
            .let { it.getJSONArray("ledgerEntries").length() + it.getJSONArray("cashEntries").length() })

        tab(R.id.navBtnSettings)
        root.tap("Export Backup")
        // Export still opens the create-document picker while entries are blocked.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).nextStartedActivityForResult.intent.action)

        // A NONE status lifts the banner, and entries can be added again, so this status does not
        // block writes here.
        store.saveLicenseSnapshot(LicenseSnapshot(status = ServerLicenseStatus.NONE))
        controller.pause().resume()
        idleUntil("banner gone") { root.byId(R.id.tvReadOnlyBanner).visibility == View.GONE }
        tab(R.id.navBtnParties)
        root.byId(R.id.tabContentContainer).tapRow("Ali Traders")
        assertNull(addLedgerEntry(R.id.btnPartyYouGave, "100"))
    }
}
