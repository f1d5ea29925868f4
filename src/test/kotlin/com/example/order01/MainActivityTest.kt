/*
 * Exercises MainActivity: the master download and reload behind btRefresh, the company strip and
 * product search, the display options, and how quantity, unit and rate edits become Salesorder
 * lines and the Rs. total on btSummary. Downloads go to AgencyServer through the URL_ fields set
 * in launch's before block, and waitFor polls the database or the toast count while Volley's
 * answers come in on the main looper. The last test installs a ProductAdapter whose listener only
 * counts calls, to check that each edit is handed on once, even after the rows are bound again.
 */
package com.example.order01

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.AgencyServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val MainActivity.products get() = findViewById<RecyclerView>(R.id.recyclerView)
    private fun MainActivity.names() = products.texts(R.id.tvName)
    /**
     * Returns the button's label after the click: online it turns "R" after the download and "D"
     * after the reload; offline it reads "D".
     */
    private fun MainActivity.refresh() = findViewById<Button>(R.id.btRefresh).run { performClick(); text.toString() }

    @Test
    fun downloadReplacesTheMastersAndReloadShowsThem() = AgencyServer().use { server ->
        loggedIn()
        // Only the two downloaded companies may remain, so the download replaces rows rather than
        // adding to them.
        db().execSQL("INSERT INTO CompanyName VALUES ('Old Company')")
        online()
        val main = launch(MainActivity::class.java) {
            val php = server.url + "/php/agency/"
            it.URL_COMPANY = php + "company.php"; it.URL_PRODUCTS = php + "product.php"
            it.URL_CUSTOMER = php + "customer.php"; it.URL_ROUTE = php + "route.php"
        }
        assertEquals("R", main.refresh())
        val tables = listOf("CompanyName", "Product", "Customer", "Route")
        // The tables reach AgencyServer's counts: 2 companies, 4 products, 3 customers, 2 routes.
        waitFor { tables.map { count("SELECT COUNT(*) FROM $it") } == listOf(2, 4, 3, 2) }
        assertEquals(1, count("SELECT COUNT(*) FROM Customer WHERE cname = 'Sai Mart' AND cgroupid = 'South' AND ccity = 'Pune' AND npartyid = '201'"))
        assertEquals(1, count("SELECT COUNT(*) FROM Product WHERE nid = '2' AND cuom = 'Pcs' AND cduom = 'Pcs' AND npurrate = 1200 AND nperunit = 10 AND nstock = '35'"))
        // The strip still shows only the one company it had before; the download alone does not
        // rebuild it.
        assertEquals(1, main.findViewById<RecyclerView>(R.id.recyclerViewMenu).adapter!!.itemCount)

        // The second press reloads the lists: the strip now has both companies and the products
        // are listed by name.
        assertEquals("D", main.refresh())
        assertEquals(2, main.findViewById<RecyclerView>(R.id.recyclerViewMenu).adapter!!.itemCount)
        assertEquals(listOf("Butter 100g", "Cheese Slices", "Monaco", "Parle-G 800g"), main.names())
    }

    @Test
    fun aFailedOrBadDownloadKeepsTheMastersAndHidesTheProgress() = AgencyServer().use { server ->
        loggedIn()
        seedMasters()
        online()
        val main = launch(MainActivity::class.java) {
            val php = server.url + "/php/agency/"
            // Company and route ask for missing.php, and products and customers get the company
            // answer instead of their own.
            it.URL_COMPANY = php + "missing.php"; it.URL_PRODUCTS = php + "company.php"
            it.URL_CUSTOMER = php + "company.php"; it.URL_ROUTE = php + "missing.php"
        }
        main.refresh()
        // Toasts are counted from here, so earlier ones don't satisfy the wait.
        val shown = ShadowToast.shownToastCount()
        // One toast for each of the four requests.
        waitFor { ShadowToast.shownToastCount() == shown + 4 }
        // The seeded counts are unchanged, so no bad or failed answer replaced a table.
        assertEquals(listOf(2, 4, 3, 2), listOf("CompanyName", "Product", "Customer", "Route").map { count("SELECT COUNT(*) FROM $it") })
        // The progress view is hidden again once the requests are done.
        assertEquals(View.GONE, main.findViewById<View>(R.id.prograss).visibility)
    }

    @Test
    fun withoutANetworkNothingIsDownloaded() {
        loggedIn()
        // No online() here, so no network is connected.
        val main = launch(MainActivity::class.java)
        assertEquals("D", main.refresh())
        assertEquals("No Internet.", ShadowToast.getTextOfLatestToast())

        // A launch without BillNo still lists every product.
        prefs().edit().remove("BillNo").commit()
        seedMasters()
        assertEquals(4, launch(MainActivity::class.java).products.adapter!!.itemCount)
    }

    @Test
    fun companyStripFiltersAndIsRememberedSearchFiltersByNameAndOptionsShow() {
        loggedIn().putString("ShowPcePerUnit", "YES").putString("ShowRate", "NO").putString("ShowStock", "YES").commit()
        seedMasters()
        val main = launch(MainActivity::class.java)
        assertEquals(4, main.products.adapter!!.itemCount)
        // Row 1 is Parle; the strip lists the companies by name.
        main.findViewById<RecyclerView>(R.id.recyclerViewMenu).row(1).performClick()
        // Listed by name: seedMasters inserts Parle-G before Monaco.
        assertEquals(listOf("Monaco", "Parle-G 800g"), main.names())

        // The chosen company is kept for the next launch.
        val again = launch(MainActivity::class.java)
        assertEquals(listOf("Monaco", "Parle-G 800g"), again.names())
        again.findViewById<EditText>(R.id.edProductSearch).setText("cheese")
        // Cheese Slices belongs to Amul, yet the search finds it while Parle is chosen, so the
        // search looks past the company.
        assertEquals(listOf("Cheese Slices"), again.names())
        val row = again.products.row(0)
        // "Qty. 10" is cheese's nperunit; "Pcs. 35" joins its cuom and nstock.
        assertEquals("Qty. 10" to "Pcs. 35", row.findViewById<TextView>(R.id.tvPerUnit).text.toString() to row.findViewById<TextView>(R.id.tvStock).text.toString())
        assertNotEquals(Color.WHITE, row.findViewById<TextView>(R.id.tvPerUnit).currentTextColor)
        assertNotEquals(Color.WHITE, row.findViewById<TextView>(R.id.tvStock).currentTextColor)
        // With ShowRate "NO" the rate text is still filled in, but drawn in white.
        assertEquals(1200.0 to Color.WHITE, row.findViewById<TextView>(R.id.tvRsPerUnit).run { text.toString().toDouble() to currentTextColor })
    }

    @Test
    fun quantitiesUnitsAndRatesWriteTheBillLinesAndTheTotal() {
        seedMasters()
        loggedIn()
        // Bill 0 has no customer, so Add writes no line.
        launch(MainActivity::class.java).products.row(0).findViewById<Button>(R.id.btAdd).performClick()
        assertEquals(0, count("SELECT COUNT(*) FROM Salesorder"))

        loggedIn("Ganesh Stores", "101", "1")
        val main = launch(MainActivity::class.java)
        fun line(nid: String) = db().rawQuery("SELECT nqty, cuom, npurrate FROM Salesorder WHERE nbillno = 1 AND nid = ? AND ccustomer = 'Ganesh Stores' AND npartyid = '101'",
            arrayOf(nid)).use { if (it.moveToFirst()) "${it.getDouble(0)} ${it.getString(1)} ${it.getDouble(2)}" else null }
        fun total() = main.findViewById<Button>(R.id.btSummary).text.toString()
        // Rows follow the name order: butter then cheese.
        val butter = main.products.row(0) // Cs, 600 a case of 12
        val cheese = main.products.row(1) // Pcs, 1200 a case of 10
        repeat(2) { butter.findViewById<Button>(R.id.btAdd).performClick() }
        // Two presses give 2 Cs at 600 a case, Rs.1200.
        assertEquals("2.0 Cs 600.0" to "Rs.1200", line("1") to total())
        cheese.findViewById<EditText>(R.id.edQty).setText("5")
        // Pcs are priced per piece of a case: 5 × 1200 / 10 = 600, and 1200 + 600 = 1800.
        assertEquals("5.0 Pcs 1200.0" to "Rs.1800", line("2") to total())
        cheese.findViewById<EditText>(R.id.tvRsPerUnit).setText(".")
        // A rate of "." doesn't parse, so the line and the total keep their values.
        assertEquals("5.0 Pcs 1200.0" to "Rs.1800", line("2") to total())
        cheese.findViewById<EditText>(R.id.tvRsPerUnit).setText("1000")
        // 5 × 1000 / 10 = 500, and 1200 + 500 = 1700.
        assertEquals("5.0 Pcs 1000.0" to "Rs.1700", line("2") to total())
        butter.findViewById<TextView>(R.id.tvUOM).performClick()
        assertEquals("Pcs", butter.findViewById<TextView>(R.id.tvUOM).text.toString())
        // Switching butter to Pcs removes its line, leaving cheese's 500.
        assertEquals(null to "Rs.500", line("1") to total())
        butter.findViewById<EditText>(R.id.edQty).setText("6")
        // 6 × 600 / 12 = 300, and 300 + 500 = 800.
        assertEquals("6.0 Pcs 600.0" to "Rs.800", line("1") to total())
        cheese.findViewById<EditText>(R.id.edQty).setText("1")
        // One less from a quantity of 1 deletes the cheese line, leaving butter's 300.
        cheese.findViewById<Button>(R.id.btLess).performClick()
        assertEquals(null to "Rs.300", line("2") to total())
    }

    @Test
    fun eachTypedQuantityIsHandedOnOnceAlsoAfterTheRowsAreBoundAgain() {
        seedMasters()
        loggedIn()
        val main = launch(MainActivity::class.java)
        var calls = 0
        // The same product list under a listener that only counts calls, with all three display
        // options "YES".
        main.products.adapter = ProductAdapter((main.products.adapter as ProductAdapter).userList, object : ProductAdapter.OnQtyClickListener {
            override fun onQtyClick(name: ArrayList<Product>, position: Int) { calls++ }
        }, "YES", "YES", "YES")
        fun qty() = main.products.row(0).findViewById<EditText>(R.id.edQty)
        listOf("1", "12", "123").forEach { qty().setText(it) }
        // Each text change is handed on once.
        assertEquals(3, calls)
        main.products.adapter!!.notifyDataSetChanged()
        // After every row is bound again, one more edit adds one call, not two.
        qty().setText("4")
        assertEquals(4, calls)
    }
}
