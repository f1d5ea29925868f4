/*
 * Checks CustomerActivity's customer list: the route strip, the name search, the route kept
 * between launches, a tap that opens the next bill, and the stock refresh. Rows are written
 * straight into the app's database and preferences before each launch, and results are read back
 * through count() and prefs(). The refresh test sets URL_PRODUCTS in launch's before block, so the
 * address is in place before onCreate, and polls with waitFor while Volley answers on the main
 * looper.
 */
package com.example.order01

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AgencyServer

@RunWith(RobolectricTestRunner::class)
class CustomerActivityTest {
    private val CustomerActivity.customers get() = findViewById<RecyclerView>(R.id.recyclerView)
    private fun CustomerActivity.names() = customers.texts(R.id.tvName)

    @Test
    fun routeStripFiltersAndIsRememberedSearchStaysInTheRouteAndATapOpensTheNextBill() {
        seedMasters()
        // With bill 4 as the highest booked bill, the tap below is expected to give BillNo "5".
        book(4, "Sai Mart", "201", "3", 2.0, "Cs", 480.0)
        // Puts working values on butter; after the tap they are back to the seeded cduom 'Cs' and
        // ndpurrate 600, with nqty 0.
        db().execSQL("UPDATE Product SET nqty = 3, cuom = 'Pcs', npurrate = 550 WHERE nid = '1'")
        db().execSQL("UPDATE Customer SET camount = 'Rs.960' WHERE npartyid = '201'")
        loggedIn()
        val first = launch(CustomerActivity::class.java)
        assertEquals(listOf("Ganesh Stores", "Laxmi Traders", "Sai Mart"), first.names())
        // Row 2 is Sai Mart, showing its city and the camount written above.
        assertEquals("Pune" to "Rs.960", first.customers.row(2).run {
            findViewById<TextView>(R.id.tvCity).text.toString() to findViewById<TextView>(R.id.tvAmount).text.toString() })
        // Lower-case "sai" still finds "Sai Mart".
        first.findViewById<EditText>(R.id.edCustomerSearch).setText("sai")
        assertEquals(listOf("Sai Mart"), first.names())
        first.findViewById<RecyclerView>(R.id.recyclerViewMenu).row(0).performClick()
        // The route tap on row 0 (North) lists all of North's customers, so the earlier search no
        // longer narrows the list.
        assertEquals(listOf("Ganesh Stores", "Laxmi Traders"), first.names())

        val again = launch(CustomerActivity::class.java)
        assertEquals(listOf("Ganesh Stores", "Laxmi Traders"), again.names())
        again.findViewById<EditText>(R.id.edCustomerSearch).setText("sai")
        // The search works inside the kept route: Sai Mart is on South, so "sai" finds nobody.
        assertEquals(emptyList<String>(), again.names())
        again.findViewById<EditText>(R.id.edCustomerSearch).setText("lax")
        assertEquals(listOf("Laxmi Traders"), again.names())
        again.customers.row(0).performClick()
        assertEquals(listOf("Laxmi Traders", "102", "5"), listOf("CustomerNameSelect", "CustomerNameID", "BillNo").map { prefs().getString(it, null) })
        assertEquals(1, count("SELECT COUNT(*) FROM Product WHERE nid = '1' AND nqty = 0 AND cuom = 'Cs' AND npurrate = 600"))
        next(again, MainActivity::class.java)
    }

    @Test
    fun withShowStockTheStockIsRefreshedFromTheServer() = AgencyServer().use { server ->
        seedMasters()
        // Zero stock everywhere lets waitFor tell when the server's values have been written.
        db().execSQL("UPDATE Product SET nstock = '0'")
        loggedIn().putString("ShowStock", "YES").commit()
        online()
        launch(CustomerActivity::class.java) { it.URL_PRODUCTS = server.url + "/php/agency/product.php" }
        // Stock is stored as text, hence the quoted '0' and '100'.
        waitFor { count("SELECT COUNT(*) FROM Product WHERE nstock = '0'") == 0 }
        assertEquals(1, count("SELECT COUNT(*) FROM Product WHERE nid = '4' AND nstock = '100'"))
    }
}
