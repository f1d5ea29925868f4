/*
 * Lists routes and the customers on them from a local SQLite database, filters customers by typed
 * text, and on a customer tap sets up a new bill number and opens MainActivity. onCreate reads
 * sign-in values and the saved route from shared preferences, fills the horizontal route list, may
 * start a stock refresh from a server through Volley, then fills the customer list for the saved
 * route or for all routes. The startup path, route taps and the search box all rebuild
 * CustomerArrayList through the shared rsCustomer field and attach a new CustomerAdapter. The
 * "RouteNameSelect" preference carries the chosen route between these paths, with the value
 * "Route" meaning none is chosen.
 */
package com.example.order01

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONArray
import org.json.JSONException

class CustomerActivity : AppCompatActivity(), RouteAdapter.OnRouteNameClickListener, CustomerAdapter.OnCustomerNameClickListener {

    /**
     * mPreferences and preferencesEditor are set in onCreate and later used with !!, so every
     * handler depends on onCreate having run first.
     */
    var mPreferences: SharedPreferences? = null
    var preferencesEditor: SharedPreferences.Editor? = null
    lateinit var db: SQLiteDatabase
    /**
     * These cursor fields are reassigned by each query, and each method closes its cursor before
     * it returns.
     */
    lateinit var rsCustomer: Cursor
    lateinit var rsProduct: Cursor
    lateinit var rsRoute: Cursor

    var lcStoredCustomerCode = ""
    var lcStoredServer = ""
    var lcStoredDBName = ""
    var lcStoredUserName = ""
    var lcStoredShowStock = ""

    /**
     * Holds "Route" when no route has been saved; CustomerSearch matches that value in its SQL to
     * mean all routes.
     */
    var lcRouteName = ""
    var lnProdID = ""
    var lnStock = ""

    private lateinit var CustomerRecyclerView: RecyclerView
    private lateinit var CustomerArrayList: ArrayList<Customer>

    private lateinit var RouteRecyclerView: RecyclerView
    private lateinit var RouteArrayList: ArrayList<Route>

    var progressBar: ProgressBar? = null

    /**
     * LoadProductData posts here and expects a JSON array of objects carrying "nid" and "nstock".
     */
    var URL_PRODUCTS = "https://orders.example/php/agency/product.php"

    /**
     * Name of the private preferences file holding the sign-in values, the selected route,
     * customer and bill number.
     */
    var sharedprofFile = "com.example.firebaserecyclerviewkotlin"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer)

        //Check Internet Connection
        val mConnectionManager =getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val mNetworkInfo = mConnectionManager.allNetworkInfo
        // The network check runs once here, and only this result decides whether stock is
        // requested.
        var gbConnectValue = NetCheck.haveNetwork(mNetworkInfo);

        // This one handle serves both the SELECT queries and the UPDATE statements below.
        db = MyHelper(applicationContext).readableDatabase

        progressBar = findViewById<ProgressBar>(R.id.prograss)
        progressBar!!.setVisibility(View.GONE)

        //===== Fetch Data From Shared Prefrence ========
        mPreferences = this.getSharedPreferences(sharedprofFile, MODE_PRIVATE)
        preferencesEditor = mPreferences!!.edit()

        lcStoredCustomerCode = mPreferences!!.getString("SignedInDeviceName", "Device").toString()
        lcStoredServer = mPreferences!!.getString("SignedInDeviceServer", "Server").toString()
        lcStoredDBName = mPreferences!!.getString("SignedInDeviceDBName", "DBName").toString()
        lcStoredUserName = mPreferences!!.getString("SignedInDeviceUserName", "UserName").toString()
        lcStoredShowStock = mPreferences!!.getString("ShowStock", "NO").toString()

        CustomerRecyclerView = findViewById(R.id.recyclerView)
        CustomerRecyclerView.layoutManager = LinearLayoutManager(this)
        CustomerRecyclerView.setHasFixedSize(true)

        RouteRecyclerView = findViewById(R.id.recyclerViewMenu)
        RouteRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        RouteRecyclerView.setHasFixedSize(true)

        CustomerArrayList = ArrayList()
        RouteArrayList = ArrayList()

        // "Route" is the default when nothing is saved; any other value is shown in a toast and
        // selects which customers load below.
        lcRouteName = mPreferences!!.getString("RouteNameSelect","Route").toString()
        if(lcRouteName != "Route") {
            Toast.makeText(this, lcRouteName, Toast.LENGTH_LONG).show()
        }

        // Routes load before customers, so the route bar is filled whichever customer path runs
        // next.
        getRouteData()

        // Stock is refreshed only when ShowStock is exactly "YES" and the network check passed;
        // the request is asynchronous, so customers load without waiting for it.
        if(lcStoredShowStock == "YES") {
            if (gbConnectValue) {
                //  Load Stock Data
                LoadProductData()
            } else if (gbConnectValue == false) {
                Toast.makeText(this, "No Internet.", Toast.LENGTH_LONG).show()
            }
        }

        if(lcRouteName != "Route") {
            LastSelectedRoute()
        } else {
            getCustomerData()
        }

        val edCustomerSearch = findViewById<EditText>(R.id.edCustomerSearch)
        edCustomerSearch.addTextChangedListener(object :TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Every change of the text reruns the whole database query for the current text.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                CustomerArrayList.clear()
                CustomerSearch()
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })
    }

    private fun CustomerSearch() {
        var lcCustomerSearch = findViewById<EditText>(R.id.edCustomerSearch).text.toString().trim()

        // Read again because onRouteClick may have saved a different route since onCreate.
        lcRouteName = mPreferences!!.getString("RouteNameSelect","Route").toString()

        CustomerArrayList.clear()
        // The "? = 'Route'" test is true for every row when no route is saved, so the search spans
        // all routes; with route "North" and text "ab" the bindings ("North", "North", "%ab%")
        // keep only group North names containing "ab". Empty text gives "%%", which matches every
        // non-null name.
        rsCustomer = db.rawQuery("SELECT cname, cgroupid, ccity, npartyid, camount FROM Customer WHERE (cgroupid = ? OR ? = 'Route') AND cname LIKE ? ORDER BY cname", arrayOf(lcRouteName, lcRouteName, "%$lcCustomerSearch%"))
        if (rsCustomer.moveToFirst()) {
            do {
                CustomerArrayList.add( Customer( rsCustomer.getString(0), rsCustomer.getString(1), rsCustomer.getString(2),rsCustomer.getString(3),rsCustomer.getString(4) ))
            } while (rsCustomer.moveToNext())
        }
        rsCustomer.close()
        // A new adapter is attached on each call instead of notifying the existing one.
        CustomerRecyclerView.adapter =  CustomerAdapter(CustomerArrayList, this)
    }

    private fun getCustomerData() {
        // ======= Load All Customer Of all Route ==================
        rsCustomer = db.rawQuery("SELECT cname, cgroupid, ccity, npartyid, camount FROM Customer ORDER BY cname",null)
        if (rsCustomer.moveToFirst()) {
            do {
                CustomerArrayList.add( Customer( rsCustomer.getString(0), rsCustomer.getString(1), rsCustomer.getString(2),rsCustomer.getString(3),rsCustomer.getString(4) ))
            } while (rsCustomer.moveToNext())
        }
        rsCustomer.close()
        CustomerRecyclerView.adapter =  CustomerAdapter(CustomerArrayList, this)
    }

    private fun getRouteData() {
        // Customers are later matched to a route by its cname, not its nid, since onRouteClick
        // filters cgroupid by route.cname.
        rsRoute = db.rawQuery("SELECT nid, cname FROM Route ORDER BY cname",null)
        if (rsRoute.moveToFirst()) {
            do {
                RouteArrayList.add( Route( rsRoute.getString(0), rsRoute.getString(1)))
            } while (rsRoute.moveToNext())
        }
        rsRoute.close()
        RouteRecyclerView.adapter = RouteAdapter(RouteArrayList,this)
    }

    override fun onRouteClick(route: Route, position: Int) {
        CustomerArrayList.clear()
        var lcRouteSelect = route.cname
        // Saving the route lets CustomerSearch and the next launch use it; apply updates the
        // in-memory preferences at once and writes to disk in the background.
        preferencesEditor!!.putString("RouteNameSelect",lcRouteSelect)
        preferencesEditor!!.apply()

        // Unlike CustomerSearch, this ignores any text already in the search box.
        rsCustomer = db.rawQuery("SELECT cname, cgroupid, ccity, npartyid, camount FROM Customer WHERE cgroupid = ? ORDER BY cname", arrayOf(lcRouteSelect.toString()))
        if (rsCustomer.moveToFirst()) {
            do {
                CustomerArrayList.add( Customer( rsCustomer.getString(0), rsCustomer.getString(1), rsCustomer.getString(2),rsCustomer.getString(3),rsCustomer.getString(4) ))
            } while (rsCustomer.moveToNext())
        }
        rsCustomer.close()
        CustomerRecyclerView.adapter =  CustomerAdapter(CustomerArrayList, this)
    }

    fun LastSelectedRoute() {
        CustomerArrayList.clear()

        // ======= Load Only Customer of Selected Route ==================
        val lcRouteName = mPreferences!!.getString("RouteNameSelect","Route").toString()

        rsCustomer = db.rawQuery("SELECT cname, cgroupid, ccity, npartyid, camount FROM Customer WHERE cgroupid = ? ORDER BY cname", arrayOf(lcRouteName))
        if (rsCustomer.moveToFirst()) {
            do {
                CustomerArrayList.add( Customer( rsCustomer.getString(0), rsCustomer.getString(1), rsCustomer.getString(2),rsCustomer.getString(3),rsCustomer.getString(4) ))
            } while (rsCustomer.moveToNext())
        }
        rsCustomer.close()
        CustomerRecyclerView.adapter =  CustomerAdapter(CustomerArrayList, this)
    }

    private fun LoadProductData() {
        // ==== Pass Parameter To PHP Script file =======
        progressBar!!.setVisibility(View.VISIBLE)

        // POST request whose form fields come from getParams below, sent with the stored sign-in
        // values.
        var stringRequest = object : StringRequest(Request.Method.POST, URL_PRODUCTS,
            Response.Listener { response ->
                try {
                    val obj = JSONArray(response)
                    var i = 0
                    val c = obj.length()
                    // Without this guard the do-while would call getJSONObject(0) on an empty
                    // array and throw.
                    if (c > 0) {
                        do {
                            val product = obj.getJSONObject(i++)
                            lnProdID = product.getString("nid")
                            lnStock = product.getString("nstock")

                            // =========== Update Stock =========================
                            db.execSQL("UPDATE Product SET nstock = ? WHERE Product.nid = ?", arrayOf<Any>(lnStock, lnProdID))

                        } while (i < c)
                    }
                    progressBar!!.setVisibility(View.GONE)
                } catch (e: JSONException) {
                    // A parse error partway through leaves the products before it already updated.
                    e.printStackTrace()
                    progressBar!!.setVisibility(View.GONE)
                    Toast.makeText(applicationContext, "Registration Error !2" + e, Toast.LENGTH_LONG).show()
                }
            }, Response.ErrorListener { error ->
                progressBar!!.setVisibility(View.GONE)
                Toast.makeText(applicationContext, "Registration Error !2" + error, Toast.LENGTH_LONG).show()
            }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params.put("devicecode", lcStoredCustomerCode)
                params.put("server", lcStoredServer)
                params.put("dbname", lcStoredDBName)
                params.put("username", lcStoredUserName)
                return params
            }
        }
        // 100000 ms timeout, one retry, backoff multiplier 1.0.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(100000, 1, 1.0f))
        // A new request queue is created on each call.
        Volley.newRequestQueue(this).add(stringRequest)
    }

    override fun onCustomerClick(customer: Customer, position: Int) {
        var lcCustomerNameSelect = customer.cname
        var lcCustomerNameID = customer.npartyid.toString()

        // ===== Set Max BillNo=========
        rsProduct = db.rawQuery("Select MAX(nBillNo) As nBillNo From Salesorder",null)
        rsProduct.moveToFirst()
        var lnMaxBillNo = rsProduct.getInt(0)
        rsProduct.close()
        lnMaxBillNo = lnMaxBillNo + 1

        preferencesEditor!!.putString("CustomerNameSelect",lcCustomerNameSelect)
        preferencesEditor!!.putString("CustomerNameID",lcCustomerNameID)
        // Stored as a string alongside the customer name and id for MainActivity to read.
        preferencesEditor!!.putString("BillNo",lnMaxBillNo.toString())
        preferencesEditor!!.apply()

        Toast.makeText(this,"Bill No : $lnMaxBillNo", Toast.LENGTH_LONG).show()

        // ====== Reset Order Quantities In Product Table ========
        db.execSQL("UPDATE Product SET nqty = 0.0, cuom = cduom, npurrate = ndpurrate")

        // Started only after the preferences are applied, so MainActivity sees the new customer
        // and bill number.
        val lcMainActivity = Intent(this, MainActivity::class.java)
        startActivity(lcMainActivity)
    }
}
