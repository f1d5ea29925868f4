/*
 * Shows a list of bills, with a bill count and an amount total, read either from the local SQLite
 * sales tables or from a remote service. onCreate reads the signed-in connection settings from
 * shared preferences, sets up the list and buttons, and loads the local bills first. The Online
 * and Offline buttons clear the shared Dailysales list and refill it through OnlineSales or
 * OfflineSales, each of which builds a fresh adapter over that list. Tapping a row or the floating
 * button writes the chosen customer into the same preferences before another screen opens.
 */
package com.example.order01

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.text.SimpleDateFormat
import org.json.JSONArray
import org.json.JSONException

class SalesReportActivity : AppCompatActivity(), SalesReportAdapter.SalesReportNameClick {
    /**
     * Holds the rows from whichever source was loaded last. Both loaders only append, so callers
     * clear it first; otherwise rows from the previous load would stay.
     */
    var Dailysales: ArrayList<SalesReport> = ArrayList()
    private var recyclerView: RecyclerView? = null
    private var data: ArrayList<SalesReport>? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    lateinit var rsSalesReport: Cursor
    lateinit var db: SQLiteDatabase
    var mPreferences: SharedPreferences? = null
    var lcDateFrom: String? = null
    var lcDateTo:String? = null
    var preferencesEditor: SharedPreferences.Editor? = null
    var pdDialog: ProgressDialog? = null
    var URL_SALES_REPORT: String = "https://sales-api.example/php/agency/agysales2.php"
    var sharedprofFile = "com.example.firebaserecyclerviewkotlin"
    var lcStoredCustomerCode : String = ""
    var lcStoredServer : String = ""
    var lcStoredDBName : String = ""
    var lcStoredUserName : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales_report)
        val context = applicationContext
        var sqlHelp = MyHelper(context)
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept as a lambda so the network state is checked on each tap, not once when the screen
        // opens.
        val internet = { NetCheck.haveNetwork(connectivityManager.allNetworkInfo) }
        mPreferences = getSharedPreferences(sharedprofFile, Context.MODE_PRIVATE)
        preferencesEditor = mPreferences!!.edit()
        // Missing keys fall back to the placeholder words given as defaults. OnlineSales sends the
        // server, database and user values as form parameters.
        lcStoredCustomerCode = mPreferences!!.getString("SignedInDeviceName", "Device").toString()
        lcStoredServer = mPreferences!!.getString("SignedInDeviceServer", "Server").toString()
        lcStoredDBName = mPreferences!!.getString("SignedInDeviceDBName", "DBName").toString()
        lcStoredUserName = mPreferences!!.getString("SignedInDeviceUserName", "UserName").toString()
        db = sqlHelp.readableDatabase
        // The date is only displayed in the From field; neither loader uses it to filter.
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        val currentDate = sdf.format(System.currentTimeMillis())
        val tvDate = findViewById<TextView>(R.id.tvDateFrom)
        tvDate.text = currentDate
        recyclerView = findViewById<RecyclerView>(R.id.recycler)
        recyclerView?.setHasFixedSize(true)
        layoutManager =
            LinearLayoutManager(this@SalesReportActivity)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.itemAnimator = DefaultItemAnimator()
        data = ArrayList()
        Dailysales = ArrayList()
        // Starts on the empty data list; OfflineSales below replaces this adapter straight away.
        val adapter =
            SalesReportAdapter(data!!, this)
        recyclerView?.adapter = adapter
        pdDialog = ProgressDialog(this)
        pdDialog!!.setTitle("Loading Please wait...")
        // Not cancelable, so the user waits until a loader dismisses it.
        pdDialog!!.setCancelable(false)

        Dailysales.clear()
        OfflineSales()

        val btOnline = findViewById<Button>(R.id.btOnline)
        btOnline.setOnClickListener {
            if (internet()) {
                Toast.makeText(this, "Downloading. Please Wait.", Toast.LENGTH_LONG)
                    .show()
                Dailysales.clear()
                OnlineSales()
            } else {
                Toast.makeText(this, "No Internet.", Toast.LENGTH_LONG)
                    .show()
            }
        }
        val btOffline = findViewById<Button>(R.id.btOffline)
        btOffline.setOnClickListener {
            Dailysales.clear()
            OfflineSales()
        }

        val fabcustomerform = findViewById<FloatingActionButton>(R.id.fabSalesReport)
        fabcustomerform.setOnClickListener {
            // Overwrites any customer name and ID chosen earlier with placeholder values. The
            // stored BillNo is left as it was.
            preferencesEditor!!.putString("CustomerNameSelect", "Customer")
            preferencesEditor!!.putString("CustomerNameID", "ID")
            preferencesEditor!!.apply()

            val intent = Intent(this, CustomerActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Runs the grouped query synchronously on the local database, adds one SalesReport per bill,
     * and shows the bill count and the summed amount.
     */
    private fun OfflineSales() {

        pdDialog!!.show()
        // One row per locally stored bill with its total amount
        val q = "SELECT Salesorder.ccustomer as cname, ROUND(TOTAL((Salesorder.npurrate * Salesorder.nqty) / CASE WHEN Salesorder.cuom = 'Cs' THEN 1 ELSE Product.nperunit END)) as namount, Salesorder.npartyid, Salesorder.nonline, Salesorder.nbillno FROM Salesorder LEFT OUTER JOIN Product ON Product.nid = Salesorder.nid GROUP BY Salesorder.nbillno, Salesorder.ccustomer, Salesorder.npartyid, Salesorder.nonline ORDER BY Salesorder.nbillno"

        // For each order line, rate times quantity is divided by the product's per-unit count
        // unless its unit is 'Cs'. For example, rate 120, qty 6 and nperunit 12 gives 60, while
        // the same line in 'Cs' gives 720. TOTAL sums a bill's lines and ROUND rounds that sum. A
        // line with no matching product divides by NULL, so it adds nothing to the bill.
        rsSalesReport = db.rawQuery(q, null)
        var lnTotal = 0.0
        if (rsSalesReport.moveToFirst()) {
            do {
                // ROUND yields a real, so the text reads like "60.0" and is parsed as a Double for
                // the running total.
                val Mamount: String = rsSalesReport.getString(1)
                lnTotal = lnTotal + Mamount.toDouble()
                var cname: String = rsSalesReport.getString(0)
                var amount: String = rsSalesReport.getString(1)
                var partyid = rsSalesReport.getString(2)
                var online = rsSalesReport.getString(3)
                // The bill number is read as an integer and turned back to text for the row.
                var billno = rsSalesReport.getInt(4).toString()
                Dailysales.add(SalesReport(cname, amount, partyid, online, billno))
            } while (rsSalesReport.moveToNext())
        }
        rsSalesReport.close()

        findViewById<TextView>(R.id.tvBills).text = "Bills : " + Dailysales.size
        // The per-bill amounts are already rounded, so this format only drops the trailing ".0".
        findViewById<TextView>(R.id.tvTotal).setText("Amount : " + String.format("%.0f", lnTotal))
        val adapter =
            SalesReportAdapter(
                Dailysales,
                this@SalesReportActivity
            )
        recyclerView?.adapter = adapter

        pdDialog!!.dismiss()

    }

    /**
     * Posts the stored connection settings to URL_SALES_REPORT and, when the reply arrives, fills
     * Dailysales from a JSON array. The request runs on Volley's queue, so this method returns
     * before the list changes, and the callbacks close the dialog.
     */
    private fun OnlineSales() {

        pdDialog!!.show()

        // Read here rather than in onCreate. The default "SerialNo" is sent when the key is
        // missing.
        var lcStoredDeviceSerialNo =
            mPreferences!!.getString("SignedInDeviceSerialNo", "SerialNo").toString()
        var Online = ""
        val request = object : StringRequest(Method.POST, URL_SALES_REPORT,
            Response.Listener { response ->
                try {
                    val obj = JSONArray(response)
                    var lnTotal = 0
                    val len = obj.length()
                    if (len > 0) {
                        for (i in 0 until len) {
                            val sale = obj.getJSONObject(i)
                            Dailysales.add(
                                SalesReport(
                                    sale.getString("cname"),
                                    sale.getString("namount"),
                                    sale.getString("npartyid"),
                                    Online,
                                    sale.getString("cbillno")
                                )
                            )
                            // Unlike the local path, amounts here are summed as whole numbers, so
                            // each namount is parsed with toInt.
                            lnTotal = lnTotal + sale.getString("namount").toInt()
                        }
                    }

                    // A new adapter over the same list replaces the old one, so the refreshed rows
                    // are shown.
                    val adapter =
                        SalesReportAdapter(
                            Dailysales,
                            this@SalesReportActivity
                        )
                    recyclerView?.adapter = adapter

                    findViewById<TextView>(R.id.tvBills).text =
                        "Bills : " + Dailysales.size
                    findViewById<TextView>(R.id.tvTotal).setText("Amount : " + lnTotal)

                    pdDialog!!.dismiss()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    pdDialog!!.dismiss()
                    Toast.makeText(this@SalesReportActivity.applicationContext, "Registration Error !2" + e, Toast.LENGTH_LONG).show()
                }

            },
            Response.ErrorListener { error ->
                pdDialog!!.dismiss()

                // Network failures and timeouts arrive here once the retries run out. The list
                // stays as the button left it, already cleared.
                Toast.makeText(
                    this@SalesReportActivity.applicationContext, "Registration Error !2" + error,
                    Toast.LENGTH_LONG
                ).show()

            }) {
            // Sent as form fields in the POST body.
            override fun getParams(): Map<String, String> {
                val params: HashMap<String, String> = HashMap()
                params["devicecode"] = lcStoredDeviceSerialNo
                params["server"] = lcStoredServer
                params["dbname"] = lcStoredDBName
                params["username"] = lcStoredUserName
                return params
            }
        }.apply {
            // Allows 100000 ms per attempt, with Volley's default retry count and backoff
            // multiplier.
            retryPolicy = DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        }
        // A new request queue is created on each press.
        Volley.newRequestQueue(this).add(request)

    }

    /**
     * Called by the adapter when a row is tapped. It stores that bill's customer name, party ID
     * and bill number in shared preferences, then opens MainActivity.
     */
    override fun onClick(BillNo: String, Name: String, PartyID: String, position: Int) {

        preferencesEditor!!.putString("CustomerNameSelect", Name)
        preferencesEditor!!.putString("CustomerNameID", PartyID)
        preferencesEditor!!.putString("BillNo", BillNo)
        preferencesEditor!!.apply()

        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
    }
}
