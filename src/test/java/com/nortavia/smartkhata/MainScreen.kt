/*
 * Builds the main activity lazily on first access and gives subclasses user-level actions:
 * switching tabs, opening a sheet, filling it, picking a spinner item and saving. Actions that can
 * be refused report back through savedOrToast, which gives null when the sheet closed and the
 * toast text otherwise. forgetDatabase runs after each test.
 */
package com.nortavia.smartkhata

import android.view.View
import android.widget.Spinner
import com.nortavia.smartkhata.ui.MainActivity
import org.junit.After
import org.robolectric.Robolectric

/** Drives the main screen the way a user does: taps, sheets, typed text. */
abstract class MainScreen {
    /**
     * Lazy, so each test gets one activity, created when it is first touched.
     */
    val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    val activity: MainActivity get() = controller.get()
    val root: View get() = activity.window.decorView
    val app: SmartKhataApp get() = activity.application as SmartKhataApp

    @After fun closeDatabase() = forgetDatabase()

    fun tab(id: Int) {
        root.byId(id).performClick()
        // Lets the click's work run before the test looks at the new tab.
        idleUntil { true }
    }

    /** Opens a sheet with [button], fills it, picks spinner items, taps [save]; returns the sheet's content. */
    fun submitSheet(button: String, save: String, vararg fields: Pair<String, String>, spinnerItem: String? = null, from: View = root): View {
        from.tap(button)
        val sheet = sheetView()
        fill(sheet, *fields)
        // Picks the first spinner whose adapter holds the item, then selects that item's index; it
        // throws if no spinner has it.
        if (spinnerItem != null) sheet.allViews().filterIsInstance<Spinner>().first { sp ->
            (0 until sp.adapter.count).any { sp.adapter.getItem(it) == spinnerItem }
        }.let { sp -> sp.setSelection((0 until sp.adapter.count).first { sp.adapter.getItem(it) == spinnerItem }) }
        sheet.tap(save)
        return sheet
    }

    /** Waits until the last sheet closed (saved) or a toast explains why not. */
    fun savedOrToast(): String? {
        idleUntil("sheet saved or refused") { !latestSheet().isShowing || lastToast() != null }
        // If the sheet closed, the save succeeded and any toast is ignored.
        return if (latestSheet().isShowing) lastToast() else null
    }

    fun addParty(name: String, phone: String, type: String = "CUSTOMER"): String? {
        // Reset so that only a toast from this save is read.
        org.robolectric.shadows.ShadowToast.reset()
        submitSheet("+ Add Party", "Save Party", "Party Name" to name, "Phone" to phone, spinnerItem = type)
        return savedOrToast()
    }

    fun addLedgerEntry(button: Int, amount: String, date: String? = null): String? {
        org.robolectric.shadows.ShadowToast.reset()
        root.byId(button).performClick()
        // Lets the button's sheet open before it is looked up.
        idleUntil { true }
        val sheet = sheetView()
        fill(sheet, "Amount" to amount)
        // The date is filled only when one is given; otherwise the field keeps whatever the sheet
        // put there.
        if (date != null) fill(sheet, "Date" to date)
        sheet.tap("Save Entry")
        return savedOrToast()
    }

    fun confirm(action: String) = sheetView().tap(action)
}
