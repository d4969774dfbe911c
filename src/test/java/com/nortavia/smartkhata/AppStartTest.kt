/*
 * Launches the main activity from scratch with the backend rule running and checks the first
 * screen. It covers the header, the zeroed summary figures, the six default categories, the
 * scheduled licence sync, tab switching, and the jump to the account screen through the licence
 * pill. It also renders the laid-out window into a PNG file under target. NATIVE graphics mode is
 * what lets Robolectric actually draw views into a bitmap.
 */
package com.nortavia.smartkhata

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.work.WorkManager
import com.nortavia.smartkhata.account.worker.LicenseSyncWorker
import com.nortavia.smartkhata.ui.AccountLicenseActivity
import com.nortavia.smartkhata.ui.MainActivity
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The README's start command runs this: the app from its launcher, with the stand-in backend up. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val backend = StandInBackend()

    @Test fun launchesWithHeaderSummaryTabsAndLicencePill() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        val app = activity.application as SmartKhataApp
        // The header and summary are filled asynchronously after launch, so the test waits for
        // them instead of reading them at once.
        idleUntil("header and summary") {
            root.text(R.id.tvHeaderBusinessName) == "Smart Khata AI" &&
                root.text(R.id.tvSumToReceive) == "Rs 0"
        }
        assertEquals(activity.getString(R.string.brand_subtitle), root.text(R.id.tvHeaderSubtitle).toString())
        for (id in listOf(R.id.tvSumToPay, R.id.tvSumTodayIn, R.id.tvSumTodayOut, R.id.tvSumMtdNet)) {
            assertEquals("Rs 0", root.text(id).toString())
        }
        // Default categories are seeded on first start, and six is the number expected.
        idleUntil("default categories") { runBlocking { app.repository.observeCategories().first().size == 6 } }
        // Launch enqueues exactly one piece of unique licence sync work under the worker's name.
        assertEquals(1, WorkManager.getInstance(activity).getWorkInfosForUniqueWork(LicenseSyncWorker.UNIQUE_NAME).get().size)

        saveScreenshot(root)

        // Each nav button must switch activeTab to its tab name.
        for ((button, tab) in listOf(R.id.navBtnCashbook to "CASHBOOK", R.id.navBtnHistory to "HISTORY",
            R.id.navBtnReports to "REPORTS", R.id.navBtnSettings to "SETTINGS", R.id.navBtnParties to "PARTIES")) {
            root.byId(button).performClick()
            assertEquals(tab, activity.activeTab)
        }
        root.byId(R.id.btnHeaderLicensePill).performClick()
        // The pill starts the account activity; the shadow records the intent instead of launching
        // it.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(AccountLicenseActivity::class.java.name, next.component!!.className)
        // Built with the recorded intent, so the account screen starts the way the pill asked.
        val account = Robolectric.buildActivity(AccountLicenseActivity::class.java, next).setup().get()
        idleUntil("account screen synced with the stand-in") {
            account.window.decorView.text(R.id.tvAccountSubStatus) == "Status: NONE · Plan: None"
        }
    }

    private fun saveScreenshot(root: View) {
        // createBitmap needs nonzero sizes, so this fails early if the window was never laid out.
        assertTrue(root.width > 0 && root.height > 0)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative, so the file lands in a target folder under the working directory.
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
