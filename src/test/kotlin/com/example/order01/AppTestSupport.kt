package com.example.order01

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import java.text.SimpleDateFormat
import java.util.Date

// What the tests share: an activated device, the app's database with masters in it, a network,
// waiting for Volley's answers, and following the app from one activity to the next.

fun prefs(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("com.example.firebaserecyclerviewkotlin", 0)

/**
 * A day is 86_400_000 ms. The L makes the product a Long, so large day counts cannot overflow Int.
 * Three days back is printed as dd/MM/yyyy.
 */
fun daysAgo(days: Int): String = SimpleDateFormat("dd/MM/yyyy").format(Date(System.currentTimeMillis() - days * 86_400_000L))

/** the preferences of a device that the licence server activated, last checked [lastCheckDaysAgo] days ago */
fun activate(lastCheckDaysAgo: Int = 0): SharedPreferences.Editor = prefs().edit()
    .putString("SignedInDeviceName", "DEV01").putString("SignedInDeviceServer", "server")
    .putString("SignedInDeviceDBName", "agency").putString("SignedInDeviceUserName", "sales1")
    .putString("SignedInDeviceSerialNo", "SN0001").putString("SignedInDeviceLastCheckDate", daysAgo(lastCheckDaysAgo))
    .also { it.commit() }

/** an activated device after Login (no customer, bill 0), or with the customer and bill that CustomerActivity chose */
fun loggedIn(customer: String = "CUSTOMER", id: String = "CUSTOMER", billNo: String = "0"): SharedPreferences.Editor = activate()
    .putString("CustomerNameSelect", customer).putString("CustomerNameID", id).putString("BillNo", billNo).also { it.commit() }

/**
 * Each call opens the database through a new helper.
 */
fun db(): SQLiteDatabase = MyHelper(RuntimeEnvironment.getApplication()).writableDatabase

/** companies, products, routes and customers in the app's own database */
fun seedMasters() = db().run {
    // These inserts give no column list, so their values follow the tables' column order.
    execSQL("INSERT INTO CompanyName VALUES ('Amul'), ('Parle')")
    // ccompanyid, cname, cuom, cduom, nid, nstock, nqty, npurrate, ndpurrate, nperunit
    execSQL("INSERT INTO Product VALUES ('Amul','Butter 100g','Cs','Cs','1','48',0,600,600,12), " +
        "('Amul','Cheese Slices','Pcs','Pcs','2','35',0,1200,1200,10), ('Parle','Parle-G 800g','Cs','Cs','3','30',0,480,480,6), " +
        "('Parle','Monaco','Pcs','Pcs','4','100',0,30,30,1)")
    execSQL("INSERT INTO Route VALUES ('1','North'), ('2','South')")
    // Columns not listed here, such as camount, keep their defaults.
    execSQL("INSERT INTO Customer (cname, cgroupid, ccity, npartyid) VALUES ('Ganesh Stores','North','Nashik','101'), " +
        "('Laxmi Traders','North','Nashik','102'), ('Sai Mart','South','Pune','201')")
}

/** a booked line of a bill, as MainActivity writes it */
fun book(billNo: Int, customer: String, partyId: String, nid: String, qty: Double, uom: String, rate: Double, online: String = "P") =
    db().execSQL("INSERT INTO Salesorder VALUES (?,?,?,?,?,?,?,?,1)", arrayOf<Any>(billNo, customer, nid, qty, rate, partyId, uom, online))

/** bill 1 of Ganesh Stores: 2 Cs of butter at 600 and 5 Pcs of cheese at 1200 a case of 10, Rs.1800 */
fun bookBillOne() {
    // Butter: 2 Cs × 600 = 1200. Cheese: 5 Pcs at 1200 / 10 = 120 each gives 600. The bill comes
    // to 1800.
    seedMasters()
    book(1, "Ganesh Stores", "101", "1", 2.0, "Cs", 600.0)
    book(1, "Ganesh Stores", "101", "2", 5.0, "Pcs", 1200.0)
}

/**
 * The query must return a row; only its first column is read.
 */
fun count(sql: String): Int = db().rawQuery(sql, null).use { it.moveToFirst(); it.getInt(0) }

/** a connected WIFI network, named as NetCheck looks for it */
fun online() {
    // A connected WIFI network with the type name set to "WIFI", because NetCheck matches on that
    // name.
    val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
    ReflectionHelpers.setField(wifi, "mTypeName", "WIFI")
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** runs the main looper, where Volley delivers its answers, until [done] holds */
fun waitFor(done: () -> Boolean) {
    // Up to 400 rounds with 25 ms sleeps, about 10 s, before the test fails.
    repeat(400) { idle(); if (done()) return; Thread.sleep(25) }
    fail("timed out")
}

/** the activity of class [cls], created from [intent] after [before] */
fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null, before: (T) -> Unit = {}): T =
    Robolectric.buildActivity(cls, intent).also { before(it.get()) }.setup().get()

/** the activity of class [cls] that [from] started last, created from its intent after [before] */
fun <T : Activity> next(from: Activity, cls: Class<T>, before: (T) -> Unit = {}): T {
    // nextStartedActivity takes the intent off Robolectric's list, so each started activity can be
    // followed only once.
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(cls.name, intent.component!!.className)
    return launch(cls, intent, before)
}

fun RecyclerView.row(position: Int): View {
    // The row must be scrolled into view and laid out, or findViewHolderForAdapterPosition returns
    // null.
    scrollToPosition(position)
    idle()
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** the text of the view [id] in every row */
fun RecyclerView.texts(id: Int): List<String> = (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(id).text.toString() }

/** the first view of class [cls] in this view's tree */
fun <T : View> View.first(cls: Class<T>): T? = if (cls.isInstance(this)) cls.cast(this) else
    (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).first(cls) } }
