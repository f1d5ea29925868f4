/*
 * Runs an order-entry screen over a local SQLite database: a horizontal list of company names from
 * CompanyName and a vertical list of products from Product, narrowed by company or by search text.
 * A quantity entered through ProductAdapter's callback inserts, updates or deletes a Salesorder
 * row for the bill number held in SharedPreferences, copies the quantity back into Product and
 * recomputes the bill total shown on the summary button. A toggle button either downloads the
 * company, product, customer and route tables with Volley POST requests, each replacing its table
 * inside a transaction, or rebuilds the lists from the database. All methods share db, the
 * preference values copied in onCreate, the single ProductArrayList and the reused cursor fields,
 * so onCreate must open the database and read preferences before any list or total is built.
 */
package com.example.order01

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import org.json.JSONArray
import org.json.JSONException

class MainActivity : AppCompatActivity(), CompanyAdapter.OnCompanyNameClickListener,
    ProductAdapter.OnQtyClickListener {

    /**
     * Assigned once in onCreate; every later use unwraps it with !!, so the methods below assume
     * onCreate has already run.
     */
    var mPreferences: SharedPreferences? = null
    var preferencesEditor: SharedPreferences.Editor? = null
    /**
     * Opened once in onCreate and used for both queries and writes by every method below.
     */
    lateinit var db: SQLiteDatabase
    /**
     * Reassigned by each query method and closed at the end of that same method, so no cursor
     * stays open between calls.
     */
    lateinit var rsCompany: Cursor
    lateinit var rsProduct: Cursor

    var progressBar: ProgressBar? = null

    private lateinit var ProductRecyclerView: RecyclerView
    private lateinit var CompanyRecyclerView: RecyclerView

    /**
     * One list reused by every product query: each query clears it, refills it and hands it to a
     * new ProductAdapter.
     */
    private lateinit var ProductArrayList: ArrayList<Product>
    private lateinit var CompanyArrayList: ArrayList<Company>

    /**
     * Every endpoint receives the same four form fields built in the getParams overrides below.
     */
    var URL_PRODUCTS = "https://orders.example/php/agency/product.php"
    var URL_COMPANY = "https://orders.example/php/agency/company.php"
    var URL_CUSTOMER = "https://orders.example/php/agency/customer.php"
    var URL_ROUTE = "https://orders.example/php/agency/route.php"

    var sharedprofFile = "com.example.firebaserecyclerviewkotlin"

    /**
     * Copied from preferences in onCreate; the first four go out as POST fields on every download,
     * the last three are passed to each ProductAdapter.
     */
    var lcStoredCustomerCode = ""
    var lcStoredServer = ""
    var lcStoredDBName = ""
    var lcStoredUserName = ""
    var lcStoredDateTime = ""
    var lcStoredDeviceSerialNo = ""
    var lcStoredLastCheckDate = ""
    var lcStoredShowPcePerUnit = ""
    var lcStoredShowRate = ""
    var lcStoredShowStock = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Kept as a lambda so connectivity is checked each time the refresh button is pressed, not
        // once at creation.
        val internet = { NetCheck.haveNetwork(connectivityManager.allNetworkInfo) }

        val sharedPreferences = getSharedPreferences(sharedprofFile, Context.MODE_PRIVATE)
        mPreferences = sharedPreferences
        preferencesEditor = sharedPreferences.edit()

        val helperCompany = MyHelper(applicationContext)
        db = helperCompany.readableDatabase


        progressBar = findViewById(R.id.prograss)
        // Hidden until LoadProductData or LoadCustomerData shows it; the company and route
        // downloads do not use it.
        progressBar!!.setVisibility(View.GONE)

        val btCustomer = findViewById<Button>(R.id.tvCustomerName)
        // "CUSTOMER" is the fallback text when no customer is stored, and CalculateTotal and
        // GetCustomerTotal compare the button text against it to tell that no customer is
        // selected.
        btCustomer.text = mPreferences!!.getString("CustomerNameSelect", "CUSTOMER")

        lcStoredCustomerCode = mPreferences!!.getString("SignedInDeviceName", "Device").toString()
        lcStoredServer = mPreferences!!.getString("SignedInDeviceServer", "Server").toString()
        lcStoredDBName = mPreferences!!.getString("SignedInDeviceDBName", "DBName").toString()
        lcStoredUserName = mPreferences!!.getString("SignedInDeviceUserName", "UserName").toString()
        lcStoredDateTime =
            mPreferences!!.getString("SignedInDateTime", "DateTime").toString()
        lcStoredDeviceSerialNo = mPreferences!!.getString("SignedInDeviceSerialNo", "SerialNo").toString()
        lcStoredLastCheckDate =
            mPreferences!!.getString("SignedInDeviceLastCheckDate", "LastCheckDate").toString()
        lcStoredShowPcePerUnit = mPreferences!!.getString("ShowPcePerUnit", "NO").toString()
        lcStoredShowRate = mPreferences!!.getString("ShowRate", "NO").toString()
        lcStoredShowStock = mPreferences!!.getString("ShowStock", "NO").toString()

        ProductRecyclerView = findViewById(R.id.recyclerView)
        ProductRecyclerView.layoutManager = LinearLayoutManager(this)
        ProductRecyclerView.setHasFixedSize(true)

        CompanyRecyclerView = findViewById(R.id.recyclerViewMenu)
        CompanyRecyclerView.layoutManager = LinearLayoutManager(
            this, LinearLayoutManager.HORIZONTAL, false
        )
        CompanyRecyclerView.setHasFixedSize(true)

        ProductArrayList = ArrayList()
        CompanyArrayList = ArrayList()

        val btCustomerSummary = findViewById<Button>(R.id.btSummary)
        // GetCustomerTotal runs synchronously here, so the Customer row's camount is written
        // before TempViewActivity starts.
        btCustomerSummary.setOnClickListener {
            GetCustomerTotal()
            val intent = Intent(this, TempViewActivity::class.java)
            startActivity(intent)
        }

        // Same view as btCustomer; this adds the click handler that opens the customer chooser.
        val btSelectCustomer = findViewById<Button>(R.id.tvCustomerName)
        btSelectCustomer.setOnClickListener {
            val intent = Intent(this, CustomerActivity::class.java)
            startActivity(intent)
        }

        // Order matters: the company strip is filled first, CalculateTotal shows the current bill
        // total, and showBillDetails resets every Product.nqty to the bill's quantities before the
        // product list is read, so the list shows this bill's entries.
        getCompanyData()

        CalculateTotal()

        showBillDetails()

        val CompanyName = mPreferences!!.getString("CompanyNameSelect", "Company")
        val lcCompanyName = CompanyName.toString()

        // "Company" is the fallback meaning no company was ever clicked; a stored name is shown
        // briefly and its products reopen.
        if (lcCompanyName != "Company") {
            Toast.makeText(this, lcCompanyName, Toast.LENGTH_LONG).show()
        }

        if (lcCompanyName != "Company") {
            LastSelectedProduct()
        } else {
            getProductData()
        }

        // "D" downloads fresh data from the server, "R" reloads the lists from the local database
        val btReLoadProduct = findViewById<Button>(R.id.btRefresh)
        // Downloads are asynchronous, so the label flips to "R" before any response arrives and
        // the lists on screen are not refreshed by the download itself; pressing again in "R"
        // state rebuilds them from the tables. Both branches sit behind the connectivity check,
        // the local reload included.
        btReLoadProduct.setOnClickListener {
            if (internet()) {
                if (findViewById<Button>(R.id.btRefresh).text == "D") {
                    findViewById<Button>(R.id.btRefresh).setBackgroundResource(R.drawable.refresh)
                    Toast.makeText(this, "Downloading. Please Wait.", Toast.LENGTH_LONG).show()
                    LoadCompanyData()
                    LoadProductData()
                    LoadCustomerData()
                    LoadRouteData()
                    findViewById<Button>(R.id.btRefresh).text = "R"
                } else {
                    findViewById<Button>(R.id.btRefresh).setBackgroundResource(R.drawable.download)
                    getCompanyData()
                    getProductData()
                    findViewById<Button>(R.id.btRefresh).text = "D"
                }
            } else {
                Toast.makeText(this, "No Internet.", Toast.LENGTH_LONG).show()
            }
        }

        val edProductSearch = findViewById<EditText>(R.id.edProductSearch)
        edProductSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}

            // Runs a fresh database query on every text change; an empty box matches every product
            // with a name, like the full list.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                ProductArrayList.clear()
                ProductSearch()
            }
        })
    }

    /**
     * Loads every product in name order. Column 4 (nperunit) other than "1" becomes a label, e.g.
     * 12 gives "Qty. 12"; column 7 is the rate rounded by SQLite, shown only when above zero and
     * blank otherwise. Column 5 (nstock) fills two constructor arguments.
     */
    private fun getProductData() {
        ProductArrayList.clear()
        rsProduct = db.rawQuery(
            "SELECT ccompanyid, cname, cuom, nid, nperunit, nstock, nqty, ROUND(npurrate,0) FROM Product ORDER BY cname",
            null
        )
        if (rsProduct.moveToFirst()) {
            do {
                val lcPerUnit: String
                if (rsProduct.getString(4) != "1") {
                    lcPerUnit = "Qty. " + rsProduct.getString(4)
                } else {
                    lcPerUnit = ""
                }

                val lnpurrate: String
                if (rsProduct.getString(7).toDouble() > 0) {
                    lnpurrate = rsProduct.getString(7)
                } else {
                    lnpurrate = ""
                }

                ProductArrayList.add(
                    Product(
                        rsProduct.getString(0),
                        rsProduct.getString(1),
                        rsProduct.getString(2),
                        rsProduct.getString(3),
                        rsProduct.getString(4),
                        rsProduct.getString(5),
                        lcPerUnit,
                        rsProduct.getString(5),
                        rsProduct.getString(6).toDouble(),
                        lnpurrate
                    )
                )
            } while (rsProduct.moveToNext())
        }
        rsProduct.close()
        // A new adapter is attached on each load rather than notifying the old one, so scroll
        // position resets.
        val adapter = ProductAdapter(
            ProductArrayList, this,
            lcStoredShowPcePerUnit, lcStoredShowRate, lcStoredShowStock
        )
        ProductRecyclerView.adapter = adapter
    }

    /**
     * Same row mapping as getProductData, filtered by a substring match on cname. The text is
     * bound as a parameter with % on both sides; any % or _ the user types still acts as a LIKE
     * wildcard, and SQLite's LIKE ignores case for ASCII letters.
     */
    private fun ProductSearch() {
        val lcProductSearch = findViewById<EditText>(R.id.edProductSearch).text.toString().trim()
        ProductArrayList.clear()
        rsProduct = db.rawQuery(
            "SELECT ccompanyid, cname, cuom, nid, nperunit, nstock, nqty, ROUND(npurrate,0) FROM Product WHERE cname LIKE ? ORDER BY cname",
            arrayOf("%" + lcProductSearch + "%")
        )
        if (rsProduct.moveToFirst()) {
            do {
                val lcPerUnit: String
                if (rsProduct.getString(4) != "1") {
                    lcPerUnit = "Qty. " + rsProduct.getString(4)
                } else {
                    lcPerUnit = ""
                }

                val lnpurrate: String
                if (rsProduct.getString(7).toDouble() > 0) {
                    lnpurrate = rsProduct.getString(7)
                } else {
                    lnpurrate = ""
                }

                ProductArrayList.add(
                    Product(
                        rsProduct.getString(0),
                        rsProduct.getString(1),
                        rsProduct.getString(2),
                        rsProduct.getString(3),
                        rsProduct.getString(4),
                        rsProduct.getString(5),
                        lcPerUnit,
                        rsProduct.getString(5),
                        rsProduct.getString(6).toDouble(),
                        lnpurrate
                    )
                )
            } while (rsProduct.moveToNext())
        }
        rsProduct.close()
        val adapter = ProductAdapter(
            ProductArrayList, this,
            lcStoredShowPcePerUnit, lcStoredShowRate, lcStoredShowStock
        )
        ProductRecyclerView.adapter = adapter
    }

    /**
     * Rebuilds Product's working columns from the current bill: first every nqty is zeroed, then
     * each Salesorder row of this bill writes its quantity, unit and rate back onto the matching
     * product. Without the reset, quantities from a previous bill would stay on products not in
     * this one. If no bill number is stored, the text "BillNo" is used as the key.
     */
    fun showBillDetails() {

        val BillNo = mPreferences!!.getString("BillNo", "BillNo")
        db.execSQL("UPDATE Product SET nqty = 0.0")
        rsProduct = db.rawQuery("Select nid, nqty, cuom, npurrate From Salesorder Where nbillno = ?", arrayOf(BillNo))
        if (rsProduct.moveToFirst()) {
            do {
                val lnProdID = rsProduct.getString(0)
                val lnRecdQty = rsProduct.getString(1)
                val lcUOM = rsProduct.getString(2)
                val lcPurRate = rsProduct.getString(3)
                db.execSQL(
                    "UPDATE Product SET npurrate = ?, cuom = ?, nqty = ? Where nid = ?",
                    arrayOf<Any?>(lcPurRate, lcUOM, lnRecdQty, lnProdID)
                )
            } while (rsProduct.moveToNext())
        }
        rsProduct.close()
    }

    /**
     * Shows only the products of the company saved by onCompanyClick. Products are matched by
     * comparing ccompanyid with the stored company name, the same value the click handler passes.
     */
    fun LastSelectedProduct() {
        ProductArrayList.clear()
        val CompanyName = mPreferences!!.getString("CompanyNameSelect", "Company")
        val lcCompanyName = CompanyName.toString()
        rsProduct = db.rawQuery(
            "SELECT ccompanyid, cname, cuom, nid, nperunit, nstock, nqty, ROUND(npurrate,0) FROM Product WHERE ccompanyid = ? ORDER BY cname",
            arrayOf(lcCompanyName)
        )
        if (rsProduct.moveToFirst()) {
            do {
                val lcPerUnit: String
                if (rsProduct.getString(4) != "1") {
                    lcPerUnit = "Qty. " + rsProduct.getString(4)
                } else {
                    lcPerUnit = ""
                }

                val lnpurrate: String
                if (rsProduct.getString(7).toDouble() > 0) {
                    lnpurrate = rsProduct.getString(7)
                } else {
                    lnpurrate = ""
                }

                ProductArrayList.add(
                    Product(
                        rsProduct.getString(0),
                        rsProduct.getString(1),
                        rsProduct.getString(2),
                        rsProduct.getString(3),
                        rsProduct.getString(4),
                        rsProduct.getString(5),
                        lcPerUnit,
                        rsProduct.getString(5),
                        rsProduct.getString(6).toDouble(),
                        lnpurrate
                    )
                )
            } while (rsProduct.moveToNext())
        }
        rsProduct.close()

        val adapter = ProductAdapter(
            ProductArrayList, this,
            lcStoredShowPcePerUnit, lcStoredShowRate, lcStoredShowStock
        )
        ProductRecyclerView.adapter = adapter
    }

    /**
     * Posts the sign-in fields and replaces the whole Product table with the returned JSON array.
     * The response listener runs on the main thread, so the table is rewritten there.
     */
    private fun LoadProductData() {
        val cv = ContentValues()
        progressBar!!.setVisibility(View.VISIBLE)
        val stringRequest = object : StringRequest(Method.POST, URL_PRODUCTS,
            Response.Listener { response ->
                db.beginTransaction()
                try {
                    val jsonArray = JSONArray(response)
                    // A where clause of "1" matches every row. Because the delete sits inside the
                    // transaction, a JSON parse failure leaves setTransactionSuccessful uncalled,
                    // endTransaction rolls back and the old products remain.
                    db.delete("Product", "1", null)
                    var i = 0
                    val jsonArrayLength = jsonArray.length()
                    // A do-while runs once before testing, so this guard stops an empty array from
                    // calling getJSONObject(0).
                    if (jsonArrayLength > 0) {
                        do {
                            // The one ContentValues is reused, but every key is overwritten on
                            // each pass, so no value carries over from the previous product.
                            val product = jsonArray.getJSONObject(i++)
                            cv.put("ccompanyid", product.getString("ccompanyid"))
                            cv.put("cname", product.getString("cname"))
                            cv.put("cuom", product.getString("cuom"))
                            // cduom and ndpurrate get the same server values as cuom and npurrate;
                            // showBillDetails and onQtyClick later overwrite only cuom and
                            // npurrate, so these two keep the downloaded values.
                            cv.put("cduom", product.getString("cuom"))
                            cv.put("nid", product.getString("nid"))
                            cv.put("npurrate", product.getString("npurrate"))
                            cv.put("ndpurrate", product.getString("npurrate"))
                            cv.put("nperunit", product.getString("nperunit"))
                            cv.put("nstock", product.getString("nstock"))
                            cv.put("nqty", product.getString("nqty"))
                            db.insert("Product", null, cv)
                        } while (i < jsonArrayLength)
                    }
                    db.setTransactionSuccessful()
                    progressBar!!.setVisibility(View.GONE)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    progressBar!!.setVisibility(View.GONE)
                    Toast.makeText(applicationContext, "Registration Error !2$e", Toast.LENGTH_LONG).show()
                } finally {
                    db.endTransaction()
                }

            },
            Response.ErrorListener { error ->
                progressBar!!.setVisibility(View.GONE)
                Toast.makeText(applicationContext, "Registration Error !2$error", Toast.LENGTH_LONG).show()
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
        // 100000 ms initial socket timeout with Volley's default retry count and backoff
        // multiplier; the same policy is set on all four downloads.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        // A new request queue is created on each call instead of sharing one.
        Volley.newRequestQueue(this).add(stringRequest)
    }

    /**
     * Fills the horizontal company strip from the local CompanyName table in whatever order SQLite
     * returns, since no ORDER BY is given.
     */
    private fun getCompanyData() {
        CompanyArrayList.clear()
        rsCompany = db.rawQuery("SELECT cname FROM CompanyName", null)
        if (rsCompany.moveToFirst()) {
            do {
                CompanyArrayList.add(
                    Company(
                        rsCompany.getString(0)
                    )
                )
            } while (rsCompany.moveToNext())
        }
        rsCompany.close()
        val adapter = CompanyAdapter(CompanyArrayList, this)
        CompanyRecyclerView.adapter = adapter
    }

    /**
     * Same replace-in-transaction pattern as LoadProductData for CompanyName, storing only cname,
     * with no progress bar.
     */
    private fun LoadCompanyData() {
        val cv = ContentValues()
        val stringRequest = object : StringRequest(Method.POST, URL_COMPANY,
            Response.Listener { response ->
                db.beginTransaction()
                try {
                    val jsonArray = JSONArray(response)
                    db.delete("CompanyName", "1", null)
                    var i = 0
                    val jsonArrayLength = jsonArray.length()
                    if (jsonArrayLength > 0) {
                        do {
                            val company = jsonArray.getJSONObject(i++)
                            cv.put("cname", company.getString("cname"))
                            db.insert("CompanyName", null, cv)
                        } while (i < jsonArrayLength)
                    }
                    db.setTransactionSuccessful()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(applicationContext, "Registration Error !2$e", Toast.LENGTH_LONG).show()
                } finally {
                    db.endTransaction()
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(applicationContext, "Registration Error !2$error", Toast.LENGTH_LONG).show()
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
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        Volley.newRequestQueue(this).add(stringRequest)
    }

    /**
     * Replaces the Customer table with name, group, city and party id. camount is not sent, so
     * totals that GetCustomerTotal wrote are lost on each download.
     */
    private fun LoadCustomerData() {

        val cv = ContentValues()
        progressBar!!.setVisibility(View.VISIBLE)
        val stringRequest = object : StringRequest(Method.POST, URL_CUSTOMER,
            Response.Listener { response ->
                db.beginTransaction()
                try {
                    val jsonArray = JSONArray(response)
                    db.delete("Customer", "1", null)
                    var i = 0
                    val jsonArrayLength = jsonArray.length()
                    if (jsonArrayLength > 0) {
                        do {
                            val customer = jsonArray.getJSONObject(i++)
                            cv.put("cname", customer.getString("cname"))
                            cv.put("cgroupid", customer.getString("cgroupid"))
                            cv.put("ccity", customer.getString("ccity"))
                            cv.put("npartyid", customer.getString("npartyid"))
                            db.insert("Customer", null, cv)
                        } while (i < jsonArrayLength)
                    }
                    db.setTransactionSuccessful()
                    progressBar!!.setVisibility(View.GONE)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    progressBar!!.setVisibility(View.GONE)
                    Toast.makeText(applicationContext, "Registration Error !2$e", Toast.LENGTH_LONG).show()
                } finally {
                    db.endTransaction()
                }

            },
            Response.ErrorListener { error ->
                progressBar!!.setVisibility(View.GONE)
                Toast.makeText(applicationContext, "Registration Error !2$error", Toast.LENGTH_LONG).show()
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
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        Volley.newRequestQueue(this).add(stringRequest)
    }

    /**
     * Replaces the Route table with id and name pairs, using the same transaction and rollback
     * behavior as the other downloads.
     */
    private fun LoadRouteData() {
        val cv = ContentValues()
        val stringRequest = object : StringRequest(Method.POST, URL_ROUTE,
            Response.Listener { response ->
                db.beginTransaction()
                try {
                    val jsonArray = JSONArray(response)
                    db.delete("Route", "1", null)
                    var i = 0
                    val jsonArrayLength = jsonArray.length()
                    if (jsonArrayLength > 0) {
                        do {
                            val route = jsonArray.getJSONObject(i++)
                            cv.put("nid", route.getString("nid"))
                            cv.put("cname", route.getString("cname"))
                            db.insert("Route", null, cv)
                        } while (i < jsonArrayLength)
                    }
                    db.setTransactionSuccessful()
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(applicationContext, "Registration Error !2$e", Toast.LENGTH_LONG).show()
                } finally {
                    db.endTransaction()
                }

            },
            Response.ErrorListener { error ->
                Toast.makeText(applicationContext, "Registration Error !2$error", Toast.LENGTH_LONG).show()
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
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        Volley.newRequestQueue(this).add(stringRequest)
    }

    /**
     * Saves the clicked company so the next onCreate reopens it via LastSelectedProduct, then
     * lists that company's products. apply() writes the preference in the background without
     * waiting.
     */
    override fun onCompanyClick(company: Company, position: Int) {
        ProductArrayList.clear()
        val lcCompanySelect = company.cname

        preferencesEditor!!.putString("CompanyNameSelect", lcCompanySelect)
        preferencesEditor!!.apply()

        rsProduct = db.rawQuery(
            "SELECT ccompanyid, cname, cuom, nid, nperunit, nstock, nqty, ROUND(npurrate,0) FROM Product WHERE ccompanyid = ? ORDER BY cname",
            arrayOf(lcCompanySelect.toString())
        )
        if (rsProduct.moveToFirst()) {
            do {

                val lcPerUnit: String
                if (rsProduct.getString(4) != "1") {
                    lcPerUnit = "Qty. " + rsProduct.getString(4)
                } else {
                    lcPerUnit = ""
                }

                val lnpurrate: String
                if (rsProduct.getString(7).toDouble() > 0) {
                    lnpurrate = rsProduct.getString(7)
                } else {
                    lnpurrate = ""
                }

                ProductArrayList.add(
                    Product(
                        rsProduct.getString(0),
                        rsProduct.getString(1),
                        rsProduct.getString(2),
                        rsProduct.getString(3),
                        rsProduct.getString(4),
                        rsProduct.getString(5),
                        lcPerUnit,
                        rsProduct.getString(5),
                        rsProduct.getString(6).toDouble(),
                        lnpurrate
                    )
                )
            } while (rsProduct.moveToNext())
        }
        rsProduct.close()

        val adapter = ProductAdapter(
            ProductArrayList, this,
            lcStoredShowPcePerUnit, lcStoredShowRate, lcStoredShowStock
        )
        ProductRecyclerView.adapter = adapter
    }

    /**
     * Syncs one product's quantity into the current bill. With no Salesorder row for this product
     * and bill, a quantity above zero inserts one and zero or less does nothing; with an existing
     * row, above zero updates it and zero or less deletes it. Example: entering 5 on a new item
     * inserts a row, and setting it to 0 later removes it. A stored bill number of "0" stops here
     * before any write.
     */
    override fun onQtyClick(name: ArrayList<Product>, position: Int) {
        val CustomerName = mPreferences!!.getString("CustomerNameSelect", "Customer")
        val CustomerID = mPreferences!!.getString("CustomerNameID", "ID")
        val BillNo = mPreferences!!.getString("BillNo", "No")

        val lcCustomerName = CustomerName.toString()
        val lcCustomerID = CustomerID.toString()
        val lnProdID = name.get(position).nid!!.toString()
        val lnQty = name.get(position).nqty!!.toDouble()
        val lcUOM = name.get(position).cuom!!.toString()
        val lnPurrate = name.get(position).npurrate!!.toString()
        val lnPerUnit = name.get(position).nperunit!!.toString()

        if (BillNo == "0") {
            return
        }

        // This cursor is used only for its row count, to choose between insert and update.
        rsProduct = db.rawQuery(
            "SELECT ccustomer, nid, nqty FROM Salesorder WHERE nid = ? AND nBillNo = ?",
            arrayOf(lnProdID, BillNo.toString())
        )
        if (rsProduct.count == 0) {
            if (lnQty > 0) {
                db.execSQL(
                    "INSERT INTO Salesorder (ccustomer, nid, nqty, npartyid, cuom, nbillno, npurrate, nperunit) VALUES (?,?,?,?,?,?,?,?)",
                    arrayOf<Any?>(lcCustomerName, lnProdID, lnQty, lcCustomerID, lcUOM, BillNo.toString(), lnPurrate, lnPerUnit)
                )
            }
        } else {
            if (lnQty > 0) {
                db.execSQL(
                    "UPDATE Salesorder SET cuom = ?, nqty = ?, npurrate = ? WHERE nid = ? AND nBillNo = ?",
                    arrayOf<Any?>(lcUOM, lnQty, lnPurrate, lnProdID, BillNo.toString())
                )
            } else {
                db.execSQL(
                    "DELETE FROM Salesorder WHERE nid = ? AND nBillNo = ?",
                    arrayOf<Any?>(lnProdID, BillNo.toString())
                )
            }
        }
        rsProduct.close()

        // Mirrors the quantity and rate onto Product, so a later list reload or showBillDetails
        // shows the same figures the bill holds.
        if (lnQty > 0.0) {
            db.execSQL(
                "UPDATE Product SET npurrate = ?, nqty = ? WHERE nid = ?",
                arrayOf<Any?>(lnPurrate, lnQty, lnProdID)
            )
        } else {
            db.execSQL(
                "UPDATE Product SET npurrate = ?, nqty = 0.0 WHERE nid = ?",
                arrayOf<Any?>(lnPurrate, lnProdID)
            )
        }

        CalculateTotal()
    }

    /**
     * Totals every Salesorder row for the selected customer across all bills, using the rate saved
     * on each order row, and stores it in Customer.camount. Example: a "Cs" row at rate 600, qty 2
     * adds 1200; another unit at rate 600, qty 3, nperunit 12 adds 150; the total is "Rs.1350".
     */
    private fun GetCustomerTotal() {
        if (findViewById<Button>(R.id.tvCustomerName).text != "CUSTOMER") {
            val CustomerID = mPreferences!!.getString("CustomerNameID", "ID")
            // For a non-case unit with no matching product, or nperunit of 0, the division yields
            // NULL in SQLite and IFNULL turns it into 0, so the row adds nothing. The case total
            // has no IFNULL because it uses only Salesorder columns.
            rsProduct = db.rawQuery(
                "SELECT Salesorder.cuom, (Salesorder.npurrate * Salesorder.nqty) As ncstotal, IFNULL((Salesorder.npurrate * Salesorder.nqty) / Product.nperunit, 0) As npctotal " +
                        "FROM Salesorder LEFT OUTER JOIN Product ON Product.nid = Salesorder.nid " +
                        "WHERE Salesorder.npartyid = ?",
                arrayOf(CustomerID.toString())
            )
            var lnCustomerTotal = 0.0
            if (rsProduct.moveToFirst()) {
                do {
                    // Case ("Cs") lines use the full rate, other units the per-piece rate
                    if (rsProduct.getString(0) == "Cs") {
                        lnCustomerTotal += rsProduct.getString(1).toDouble()
                    } else {
                        lnCustomerTotal += rsProduct.getString(2).toDouble()
                    }
                } while (rsProduct.moveToNext())
            }
            rsProduct.close()
            val s = String.format("%.0f", lnCustomerTotal)
            val lcCustomerTotal = "Rs." + s
            db.execSQL(
                "UPDATE Customer SET camount = ? WHERE npartyid = ?",
                arrayOf<Any?>(lcCustomerTotal, CustomerID.toString())
            )
        }
    }

    /**
     * Totals the current bill with the same case versus per-piece rule, but takes the rate from
     * Product, which onQtyClick and showBillDetails keep equal to the order's rate. The "%.0f"
     * format drops decimals, e.g. 1349.6 shows as "Rs.1350".
     */
    private fun CalculateTotal() {
        if (findViewById<Button>(R.id.tvCustomerName).text != "CUSTOMER") {
            val BillNo = mPreferences!!.getString("BillNo", "BillNo")
            rsProduct = db.rawQuery(
                "SELECT Salesorder.cuom, IFNULL(Product.npurrate * Salesorder.nqty, 0) As ncstotal, IFNULL((Product.npurrate * Salesorder.nqty) / Product.nperunit, 0) As npctotal " +
                        "FROM Salesorder LEFT OUTER JOIN Product ON Product.nid = Salesorder.nid " +
                        "WHERE Salesorder.nbillno = ?",
                arrayOf(BillNo)
            )
            var lnTotal = 0.0
            if (rsProduct.moveToFirst()) {
                do {
                    if (rsProduct.getString(0) == "Cs") {
                        lnTotal += rsProduct.getString(1).toDouble()
                    } else {
                        lnTotal += rsProduct.getString(2).toDouble()
                    }
                } while (rsProduct.moveToNext())
            }
            rsProduct.close()
            findViewById<Button>(R.id.btSummary).text = "Rs." + String.format("%.0f", lnTotal)
            // Marks every row of this bill with nonline 'P' each time the total is recalculated.
            db.execSQL("UPDATE Salesorder SET nonline = 'P' WHERE nbillno = ?", arrayOf<Any?>(BillNo))
        } else {
            // Reached whenever no customer is selected, which includes every onCreate before a
            // customer is chosen.
            Toast.makeText(this,"Please Customer Name", Toast.LENGTH_LONG).show()
        }
    }
}
