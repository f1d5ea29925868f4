/*
 * Covers TempViewActivity, the review of one bill: its total and lines, quantity edits saved back
 * to Salesorder, upload through AgencyServer, and the delete and delete-all confirmations. Bills
 * are booked with bookBillOne or book(), the current customer and bill come from loggedIn(), and
 * each test reads Salesorder, Customer and the preferences back to see what a button did. Dialog
 * answers are clicked on the latest AlertDialog, and idle() then runs what the click posted.
 */
package com.example.order01

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.AgencyServer

@RunWith(RobolectricTestRunner::class)
class TempViewActivityTest {
    private fun TempViewActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun TempViewActivity.click(id: Int) = findViewById<Button>(id).performClick()

    @Test
    fun totalButtonStoresTheBookedAmountAndTheReviewListsAndSavesQuantities() {
        bookBillOne()
        loggedIn("Ganesh Stores", "101", "1")
        val main = launch(MainActivity::class.java)
        main.findViewById<Button>(R.id.btSummary).performClick()
        // The total button writes the bill's Rs. total into the customer's camount.
        assertEquals(1, count("SELECT COUNT(*) FROM Customer WHERE npartyid = '101' AND camount = 'Rs.1800'"))
        val review = next(main, TempViewActivity::class.java)
        val lines = review.findViewById<RecyclerView>(R.id.recyclerView)
        // A bill 2 line for cheese, booked after the review opened; it must stay out of bill 1's
        // total and keep its own quantity.
        book(2, "Ganesh Stores", "101", "2", 4.0, "Pcs", 1200.0)
        assertEquals(listOf("Ganesh Stores", "Rs.1800"), listOf(review.text(R.id.txtTVCustomerName), review.text(R.id.tvTotalAmount)))
        // Bill 1's lines in name order, each with its unit and booked quantity.
        assertEquals(listOf("Butter 100g Cs 2.0", "Cheese Slices Pcs 5.0"), (0..1).map { i ->
            lines.row(i).run { listOf(R.id.tvName, R.id.tvUOM, R.id.edQty).joinToString(" ") { findViewById<TextView>(it).text } } })
        lines.row(1).findViewById<EditText>(R.id.edQty).setText("3")
        // Add stores the typed 3 on cheese's bill 1 line only.
        lines.row(1).findViewById<Button>(R.id.btAdd).performClick()
        // count() reads nqty as an integer here: 3 on bill 1, 4 untouched on bill 2.
        assertEquals(listOf(3, 4), listOf(1, 2).map { count("SELECT nqty FROM Salesorder WHERE nid = '2' AND nbillno = $it") })
        // 1200 + 3 × 1200 / 10 = 1200 + 360 = 1560.
        assertEquals("Rs.1560", review.text(R.id.tvTotalAmount))
    }

    @Test
    fun saveRefusesAnInvalidOrderOrNoNetworkAndUploadsAValidOne(): Unit = AgencyServer().use { server ->
        seedMasters()
        loggedIn()
        // Bill 0 with no customer is refused as invalid.
        launch(TempViewActivity::class.java).click(R.id.btSave)
        assertEquals("Invalid Order.", ShadowToast.getTextOfLatestToast())

        bookBillOne()
        loggedIn("Ganesh Stores", "101", "1")
        val review = launch(TempViewActivity::class.java) { it.URL_SAVE_ORDER_LIST = server.url + "/php/agency/UploadOrder5.php" }
        review.click(R.id.btSave)
        // Without a network the upload is refused.
        assertEquals("No Internet.", ShadowToast.getTextOfLatestToast())
        online()
        review.click(R.id.btSave)
        // The upload clears the online mark of both lines of the bill.
        waitFor { count("SELECT COUNT(*) FROM Salesorder WHERE nonline = ''") == 2 }
        val bill = server.bills.single()
        // The upload names the bill, party, customer and device serial.
        assertEquals(listOf("1", "101", "Ganesh Stores", "SN0001"), listOf("billno", "partyid", "NameSelect", "devicecode").map { bill[it] })
        // ID holds the product ids of the lines as a JSON array.
        assertEquals(listOf("1", "2"), JSONArray(bill["ID"]).run { (0 until length()).map { getString(it) } })
        // After the upload the customer resets to "Customer" and the report opens.
        assertEquals("Customer", prefs().getString("CustomerNameSelect", null))
        next(review, SalesReportActivity::class.java)
    }

    @Test
    fun deleteRemovesThisBillDeleteAllRemovesEveryBillAndNoRemovesNothing() {
        bookBillOne()
        loggedIn("Ganesh Stores", "101", "1")
        // A second bill, so a single delete can be told apart from delete-all.
        book(2, "Sai Mart", "201", "4", 10.0, "Pcs", 30.0)
        // Every customer gets an amount, so delete-all's clearing of camount shows.
        db().execSQL("UPDATE Customer SET camount = 'Rs.100'")
        val review = launch(TempViewActivity::class.java)
        fun answer(button: Int, choice: Int) {
            review.click(button)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(choice).performClick()
            idle()
        }
        answer(R.id.btDelete, DialogInterface.BUTTON_NEGATIVE)
        answer(R.id.btDeleteAll, DialogInterface.BUTTON_NEGATIVE)
        // No on either dialog keeps all three lines.
        assertEquals(3, count("SELECT COUNT(*) FROM Salesorder"))
        answer(R.id.btDelete, DialogInterface.BUTTON_POSITIVE)
        // Yes on Delete removes bill 1's two lines and keeps bill 2's.
        assertEquals(listOf(0, 1), listOf(1, 2).map { count("SELECT COUNT(*) FROM Salesorder WHERE nbillno = $it") })
        next(review, SalesReportActivity::class.java)
        answer(R.id.btDeleteAll, DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, count("SELECT COUNT(*) FROM Salesorder"))
        // Delete-all also blanks camount for all three customers.
        assertEquals(3, count("SELECT COUNT(*) FROM Customer WHERE camount = ''"))
        next(review, SalesReportActivity::class.java)
    }
}
