/*
 * Drives the Config screen: the text-size buttons and labels, Save back to LoginActivity, and the
 * deactivate confirmation. Each test starts from preferences written by activate() and reads the
 * stored strings back through prefs() to see what Config kept. The first test then follows each
 * started intent from Config to LoginActivity to MainActivity, and also opens CustomerActivity, so
 * the saved sizes are checked where the lists draw their rows. Text sizes are read in pixels, and
 * they equal the stored numbers under Robolectric's default density.
 */
package com.example.order01

import android.content.DialogInterface
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    /**
     * Clicks the ids in the order given, so a repeated id counts as a repeated press.
     */
    private fun Config.click(vararg ids: Int) = ids.forEach { findViewById<android.view.View>(it).performClick() }
    /**
     * Reads row 0, which row() scrolls into view and binds first, so the list needs at least one
     * row.
     */
    private fun RecyclerView.nameSize(id: Int) = row(0).findViewById<TextView>(id).textSize

    @Test
    fun sizesAreKeptAndUsedByTheListsAndSaveReturnsToLogin() {
        activate()
        // Gives MainActivity and CustomerActivity a product and a customer row to measure at the
        // end.
        seedMasters()
        val config = launch(Config::class.java)
        config.click(R.id.btnProductPlus, R.id.btnProductPlus, R.id.btnProductPlus)
        // After three presses on plus, a tap on the label leaves it drawn at 12; one more plus
        // below then stores "13".
        config.click(R.id.tvProductSize)
        assertEquals(12f, config.findViewById<TextView>(R.id.tvProductSize).textSize)
        // The party size takes two steps up and one step down, and "16" is stored; sizes are kept
        // as strings, not numbers.
        config.click(R.id.btnProductPlus, R.id.btnPartyPlus, R.id.btnPartyPlus, R.id.btnPartyMinus)
        assertEquals("13" to "16", prefs().getString("ProductSize", null) to prefs().getString("PartySize", null))
        assertEquals(16f, config.findViewById<TextView>(R.id.tvPartySize).textSize)
        // Save must finish Config and start LoginActivity; next() asserts that class from the last
        // started intent.
        config.click(R.id.btnSave)
        assertTrue(config.isFinishing)
        val login = next(config, LoginActivity::class.java)
        login.findViewById<Button>(R.id.loginbutton).performClick()

        // Product names in MainActivity use the product size, and customer names in
        // CustomerActivity use the party size.
        assertEquals(13f, next(login, MainActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView).nameSize(R.id.tvName))
        assertEquals(16f, launch(CustomerActivity::class.java).findViewById<RecyclerView>(R.id.recyclerView).nameSize(R.id.tvName))
    }

    @Test
    fun reopeningAtProductSizeTwelveKeepsThePartySize() {
        // A product size of 12 together with a party size of 18, stored before Config opens.
        activate().putString("ProductSize", "12").putString("PartySize", "18").commit()
        val config = launch(Config::class.java)
        // Opening Config at these values leaves the stored party size and its label at 18.
        assertEquals("18" to 18f, prefs().getString("PartySize", null) to config.findViewById<TextView>(R.id.tvPartySize).textSize)
    }

    @Test
    fun deactivateYesClearsEveryPreferenceAndNoKeepsThem() {
        activate()
        val config = launch(Config::class.java)
        config.click(R.id.btnDeactivate)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("DEV01", prefs().getString("SignedInDeviceName", null))
        config.click(R.id.btnDeactivate)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(prefs().all.isEmpty())
        assertTrue(config.isFinishing)
    }
}
