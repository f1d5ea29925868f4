/*
 * Checks SalesReportActivity in its local form, built from Salesorder and the product master, and
 * in its online form fetched from AgencyServer. Bills are booked straight into the database, each
 * report row is read as bill number, name, amount and online mark, and taps are followed with
 * next() to MainActivity, TempViewActivity or CustomerActivity. The online test first uploads bill
 * 1 through TempViewActivity, so the server holds a bill from this device's serial before the
 * report asks for it.
 */
package com.example.order01

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AgencyServer

@RunWith(RobolectricTestRunner::class)
class SalesReportActivityTest {
    private fun SalesReportActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * One list per row, taking the four views in the order bill, name, amount, online mark.
     */
    private fun SalesReportActivity.rows() = findViewById<RecyclerView>(R.id.recycler).let { list ->
        (0 until list.adapter!!.itemCount).map { i -> list.row(i).run {
            listOf(R.id.tvSRCVbillno, R.id.tvSRCVname, R.id.tvSRCVamount, R.id.tvSRCVOnline).map { findViewById<TextView>(it).text.toString() } } }
    }

    private fun bookTwoBills() {
        bookBillOne()
        // Bill 2 is booked with an empty online mark, unlike bill 1's "P".
        book(2, "Sai Mart", "201", "4", 10.0, "Pcs", 30.0, online = "")
    }

    @Test
    fun offlineReportListsTheLocalBillsAndReopensOneOrStartsANewCustomer() {
        bookTwoBills()
        loggedIn()
        val report = launch(SalesReportActivity::class.java)
        assertEquals(listOf(listOf("1", "Ganesh Stores", "1800", "P"), listOf("2", "Sai Mart", "300", "")),
            report.rows().map { listOf(it[0], it[1], it[2].toDouble().toInt().toString(), it[3]) })
        // 1800 + 300 = 2100.
        assertEquals("Bills : 2" to "Amount : 2100", report.text(R.id.tvBills) to report.text(R.id.tvTotal))

        report.findViewById<RecyclerView>(R.id.recycler).row(0).performClick()
        // The tap makes bill 1 the current bill of its customer.
        assertEquals(listOf("Ganesh Stores", "101", "1"), listOf("CustomerNameSelect", "CustomerNameID", "BillNo").map { prefs().getString(it, null) })
        val main = next(report, MainActivity::class.java)
        assertEquals("Rs.1800", main.findViewById<Button>(R.id.btSummary).text.toString())
        // MainActivity reopens bill 1 with its total and butter's booked 2 Cs.
        assertEquals("2.0", main.findViewById<RecyclerView>(R.id.recyclerView).row(0).findViewById<EditText>(R.id.edQty).text.toString())

        report.findViewById<FloatingActionButton>(R.id.fabSalesReport).performClick()
        // The button resets the customer to "Customer" and opens CustomerActivity.
        assertEquals("Customer", prefs().getString("CustomerNameSelect", null))
        next(report, CustomerActivity::class.java)
    }

    @Test
    fun aLineWhoseProductIsGoneCountsNothingInTheReportAndTheTotals() {
        seedMasters()
        // No product has nid '9', so the line has no product to price.
        book(1, "Sai Mart", "201", "9", 2.0, "Pcs", 50.0)
        loggedIn()
        val report = launch(SalesReportActivity::class.java)
        // The bill is listed, but its amount is 0.
        assertEquals(listOf(listOf("1", "Sai Mart", "0", "P")), report.rows().map { listOf(it[0], it[1], it[2].toDouble().toInt().toString(), it[3]) })
        report.findViewById<RecyclerView>(R.id.recycler).row(0).performClick()
        val main = next(report, MainActivity::class.java)
        assertEquals("Rs.0", main.findViewById<Button>(R.id.btSummary).text.toString())
        main.findViewById<Button>(R.id.btSummary).performClick()
        // The review opened from the total button also shows Rs.0.
        assertEquals("Rs.0", next(main, TempViewActivity::class.java).findViewById<TextView>(R.id.tvTotalAmount).text.toString())
    }

    @Test
    fun onlineReportListsTheBillsUploadedFromThisDevice(): Unit = AgencyServer().use { server ->
        bookTwoBills()
        loggedIn("Ganesh Stores", "101", "1")
        online()
        // The upload address is set before onCreate.
        val review = launch(TempViewActivity::class.java) { it.URL_SAVE_ORDER_LIST = server.url + "/php/agency/UploadOrder5.php" }
        review.findViewById<Button>(R.id.btSave).performClick()
        // Waits until the server has recorded the upload.
        waitFor { server.bills.isNotEmpty() }
        // The report first asks an address that returns the company answer.
        val report = next(review, SalesReportActivity::class.java) { it.URL_SALES_REPORT = server.url + "/php/agency/company.php" }
        report.findViewById<Button>(R.id.btOnline).performClick()
        // The progress dialog closes even after that answer.
        waitFor { !report.pdDialog!!.isShowing }
        report.URL_SALES_REPORT = server.url + "/php/agency/agysales2.php"
        report.findViewById<Button>(R.id.btOnline).performClick()
        // The right address lists the one uploaded bill.
        waitFor { report.text(R.id.tvBills) == "Bills : 1" }
        // Online rows show the amount as "1800" and an empty online mark.
        assertEquals(listOf(listOf("1", "Ganesh Stores", "1800", "")), report.rows())
        assertEquals("Amount : 1800", report.text(R.id.tvTotal))
    }
}
