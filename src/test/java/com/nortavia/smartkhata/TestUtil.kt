package com.nortavia.smartkhata

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.nortavia.smartkhata.core.data.SmartKhataDatabase
import com.nortavia.smartkhata.ui.AccountLicenseActivity
import org.junit.rules.ExternalResource
import stubs.StubBackend
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Room, WorkManager and the stand-in answer on other threads; idle the main looper until the condition holds. */
fun idleUntil(what: String = "condition", timeoutMs: Long = 8_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/**
 * Robolectric makes a new Application per test; statics that hold the last one must not carry over:
 * the database singleton, and lifecycle's shared AndroidViewModelFactory (with no creation extras
 * from activity 1.2 it builds view models for the Application it first saw).
 */
fun forgetDatabase() {
    val field = SmartKhataDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as SmartKhataDatabase?)?.close()
    field.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
}

fun View.allViews(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).allViews() } else listOf(this)

/** The TextView (button, row text) whose text is exactly [text], or contains it. */
fun View.textView(text: String): TextView =
    allViews().filterIsInstance<TextView>().filter { it !is EditText }.let { views ->
        views.firstOrNull { it.text.toString() == text } ?: views.firstOrNull { it.text.toString().contains(text) }
    } ?: throw AssertionError("no view with text '$text' in ${texts()}")

fun View.input(hint: String): EditText =
    allViews().filterIsInstance<EditText>().firstOrNull { it.hint?.toString()?.startsWith(hint) == true }
        ?: throw AssertionError("no input '$hint'")

fun View.byId(id: Int): View = findViewById<View>(id)!!
fun View.text(id: Int): String = (byId(id) as TextView).text.toString()

fun View.texts(): List<String> = allViews().filterIsInstance<TextView>().map { it.text.toString() }

fun View.tap(text: String) {
    assertTrue(textView(text).performClick())
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.tap(text: String) = window.decorView.tap(text)

/** Taps the row (card) that shows [text]. */
fun View.tapRow(text: String) {
    var v: View = textView(text)
    while (!v.hasOnClickListeners()) v = v.parent as View
    v.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The sheet shown last, and its content. */
fun latestSheet(): BottomSheetDialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
fun sheetView(): View = latestSheet().window!!.decorView

fun fill(view: View, vararg hintsAndValues: Pair<String, String>) {
    for ((hint, value) in hintsAndValues) view.input(hint).setText(value)
}

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

/** Starts the stand-in backend (stubs/) and points the app's client at it; afterwards back to a closed loopback port. */
class StandInBackend : ExternalResource() {
    lateinit var stub: StubBackend

    override fun before() {
        stub = StubBackend(0, 15 * 60_000L)
        System.setProperty(AccountLicenseActivity.API_BASE_URL_PROPERTY, stub.baseUrl())
    }

    override fun after() {
        stub.stop()
        System.setProperty(AccountLicenseActivity.API_BASE_URL_PROPERTY, "http://127.0.0.1:9/api/v1/")
        forgetDatabase()
    }
}
