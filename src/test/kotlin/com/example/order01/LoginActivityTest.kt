/*
 * Covers LoginActivity's activation dialog, the licence check against AgencyServer, the weekly
 * recheck and the login options. Tests answer the "Activation Code" dialog through enterCode,
 * which finds its EditText by walking the dialog's view tree with first(). launchAgainst sets
 * URL_VALIDATE_DEVICES before setup, and waitFor runs the looper until the activity finishes once
 * Volley's reply is handled.
 */
package com.example.order01

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.AgencyServer

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * Asserts the dialog's title, types the code, presses [button] and runs what the press posted.
     */
    private fun enterCode(code: String, button: Int = DialogInterface.BUTTON_POSITIVE) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Activation Code", shadowOf(dialog).title)
        dialog.window!!.decorView.first(EditText::class.java)!!.setText(code)
        dialog.getButton(button).performClick()
        idle()
    }

    private fun launchAgainst(server: AgencyServer) =
        launch(LoginActivity::class.java) { it.URL_VALIDATE_DEVICES = server.url + "/PHP/loginphp/Validatedevices2.php" }

    @Test
    fun codeThatIsNotFourDigitsOrCancelClosesTheApp() {
        val login = launch(LoginActivity::class.java)
        // Three digits give the invalid-code toast and close the app.
        enterCode("123")
        assertEquals("Activation Code is Invalid", ShadowToast.getTextOfLatestToast())
        assertTrue(login.isFinishing)

        val cancelled = launch(LoginActivity::class.java)
        // Cancel closes the app even with no code typed.
        enterCode("", DialogInterface.BUTTON_NEGATIVE)
        assertTrue(cancelled.isFinishing)
    }

    @Test
    fun licenceServerRefusesAFourDigitCodeAndNothingIsStored() = AgencyServer().use { server ->
        val login = launchAgainst(server)
        enterCode("1234")
        // A serial number is already set right after a four-digit code, before the server has
        // answered.
        assertNotEquals("", login.lcDeviceSerialNo)
        waitFor { login.isFinishing }
        // The refused activation leaves no device name behind.
        assertFalse(prefs().contains("SignedInDeviceName"))
    }

    @Test
    fun weeklyRecheckRefusedClosesTheApp() = AgencyServer().use { server ->
        activate(lastCheckDaysAgo = 7)
        val login = launchAgainst(server)
        waitFor { login.isFinishing }

        // At 6 days old the activity stays open straight after setup.
        activate(lastCheckDaysAgo = 6)
        val recent = launchAgainst(server)
        assertFalse(recent.isFinishing)
    }

    @Test
    fun loginSavesTheOptionsResetsTheBillAndOpensMain() {
        // A leftover bill number that login must reset to "0".
        activate().putString("BillNo", "7").commit()
        val login = launch(LoginActivity::class.java)
        login.findViewById<CheckBox>(R.id.chkRate).isChecked = true
        login.findViewById<CheckBox>(R.id.chkStock).isChecked = true
        login.findViewById<Button>(R.id.loginbutton).performClick()
        // chkPcsPerUnit was left unchecked, so it is stored as "NO"; options are stored as "YES"
        // or "NO" strings.
        assertEquals(listOf("NO", "YES", "YES", "CUSTOMER", "CUSTOMER", "0"),
            listOf("ShowPcePerUnit", "ShowRate", "ShowStock", "CustomerNameSelect", "CustomerNameID", "BillNo").map { prefs().getString(it, null) })
        next(login, MainActivity::class.java)

        val again = launch(LoginActivity::class.java)
        // A new launch ticks the boxes from the stored options.
        assertEquals(listOf(false, true, true), listOf(R.id.chkPcsPerUnit, R.id.chkRate, R.id.chkStock).map { again.findViewById<CheckBox>(it).isChecked })
        again.findViewById<Button>(R.id.Exit).performClick()
        assertTrue(again.isFinishing)
    }
}
