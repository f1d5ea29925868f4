/*
 * Shows the sales-order lines of the current bill from the local SQLite database, keeps a running
 * total, and lets the user change quantities, upload the bill, or delete bill data. The bill
 * number and selected customer come from shared preferences, and every query filters on that bill
 * number. getTempData loads the rows into the list and adapter and then calls CalculateTotal, so
 * each reload also refreshes the total. Quantity edits come back through onQtyClick, which writes
 * to the database and then reloads the list. Saving, deleting and delete-all each end in
 * ClearCustomerName, which resets the selected customer and opens the sales report.
 */
package com.example.order01

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class TempViewActivity : AppCompatActivity(), TempAdapter.OnQtyClickListener {

    /**
     * Endpoint that SubmitOrderData posts the bill to through UploadOrderRequest.
     */
    var URL_SAVE_ORDER_LIST = "https://orders.example/php/agency/UploadOrder5.php";
    /**
     * Name of the shared-preferences file that holds the selected customer, the bill number and
     * the signed-in device values read in onCreate.
     */
    var sharedprofFile = "com.example.firebaserecyclerviewkotlin"
    var mPreferences : SharedPreferences? = null
    var preferencesEditor : SharedPreferences.Editor? = null
    var lcStoredCustomerCode : String = ""
    var lcStoredServer : String = ""
    var lcStoredDBName : String = ""
    var lcStoredUserName : String = ""
    var lcStoredDeviceSerialNo : String = ""

    private lateinit var tempRecyclerView : RecyclerView
    var tempArrayList : ArrayList<Temp> = ArrayList()

    lateinit var db : SQLiteDatabase
    /**
     * Shared by SaveData and getTempData; each call runs a new query and closes the cursor after
     * reading it.
     */
    lateinit var rsTempData: Cursor
    lateinit var rsTempTotal : Cursor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temp_view)

        // This one handle is used for both reads and writes (execSQL) in the rest of the activity.
        db = MyHelper(applicationContext).readableDatabase

        mPreferences = getSharedPreferences(sharedprofFile, MODE_PRIVATE)
        preferencesEditor = mPreferences!!.edit()
        findViewById<TextView>(R.id.txtTVCustomerName).setText(mPreferences!!.getString("CustomerNameSelect", "Customer"))

        lcStoredCustomerCode = mPreferences!!.getString("SignedInDeviceName", "Device").toString()
        lcStoredServer= mPreferences!!.getString("SignedInDeviceServer", "Server").toString()
        lcStoredDBName= mPreferences!!.getString("SignedInDeviceDBName", "DBName").toString()
        lcStoredUserName= mPreferences!!.getString("SignedInDeviceUserName", "UserName").toString()
        lcStoredDeviceSerialNo= mPreferences!!.getString("SignedInDeviceSerialNo", "SerialNo").toString()

        tempRecyclerView = findViewById(R.id.recyclerView)
        tempRecyclerView.layoutManager = LinearLayoutManager(this)
        tempRecyclerView.setHasFixedSize(true)
        // The list is built before any button is wired, so the total text is already set when the
        // save button compares it with "Rs.0".
        getTempData()

        tempArrayList = arrayListOf<Temp>()

        findViewById<Button>(R.id.btSave).setOnClickListener{
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val lcConnectionCheck = NetCheck.haveNetwork(connectivityManager.allNetworkInfo)

            // "Customer" is the default name that ClearCustomerName writes back, so it means no
            // customer is selected. "Rs.0" is what CalculateTotal shows when the total rounds to
            // zero, for example 0.4 becomes "Rs.0".
            if (findViewById<TextView>(R.id.txtTVCustomerName).text == "Customer" || findViewById<TextView>(R.id.tvTotalAmount).text == "Rs.0"){
                Toast.makeText(this,"Invalid Order." , Toast.LENGTH_LONG).show()
            }else if (lcConnectionCheck == true){
                Toast.makeText(this,"Uploading. Please Wait." , Toast.LENGTH_LONG).show()
                SaveData()
            } else if (lcConnectionCheck == false) {
                Toast.makeText(this,"No Internet." , Toast.LENGTH_LONG).show()
            }
        }

        findViewById<Button>(R.id.btDelete).setOnClickListener{
            showDialog("DELETE", "Are you Sure to Delete ?")
        }

        findViewById<Button>(R.id.btDeleteAll).setOnClickListener{
            showDialog("DELETE ALL", "Are you Sure to Delete All ?")
        }

        findViewById<Button>(R.id.btReport).setOnClickListener{
            val intent = Intent(this, SalesReportActivity::class.java)
            startActivity(intent)
        }

        findViewById<FloatingActionButton>(R.id.fabTempView).setOnClickListener{
            // These are the same defaults that ClearCustomerName writes, so the next screen starts
            // with no customer selected.
            preferencesEditor!!.putString("CustomerNameSelect", "Customer");
            preferencesEditor!!.putString("CustomerNameID", "ID");
            preferencesEditor!!.apply();
            var intent = Intent(this, CustomerActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Reads the current bill's nonzero lines and turns each column into a JSON array string. Index
     * i in every array belongs to the same row, so the server can pair them. For example, two rows
     * give ID ["12","15"] and Qty ["2","1"].
     */
    private fun SaveData() {
        val CustomerName = mPreferences!!.getString("CustomerNameSelect", "Customer");
        val BillNo = mPreferences!!.getString("BillNo", "BillNo");
        val lcCustomerName = CustomerName.toString();
        rsTempData = db.rawQuery(
            "SELECT Salesorder.nid, Salesorder.nqty, Salesorder.cuom, Salesorder.npurrate FROM Salesorder WHERE Salesorder.nqty != 0 and Salesorder.nbillno = ?", arrayOf(BillNo));

        val OrderName = ArrayList<String>();
        val OrderID = ArrayList<String>();
        val OrderQty = ArrayList<String>();
        val OrderUOM = ArrayList<String>();
        val OrderBillNo = ArrayList<String>();
        val OrderRate = ArrayList<String>();

        if (rsTempData.moveToFirst()) {
            do {
                // The customer name is repeated once per row so that the Name array has the same
                // length as the other arrays.
                OrderName.add(lcCustomerName);
                OrderID.add(rsTempData.getString(0));
                OrderQty.add(rsTempData.getString(1));
                OrderUOM.add(rsTempData.getString(2));
                OrderBillNo.add(BillNo.toString());
                OrderRate.add(rsTempData.getString(3));
            } while (rsTempData.moveToNext())
        }
        rsTempData.close()

        val jsonArrayOrderName = JSONArray()
        for (OName in OrderName) { jsonArrayOrderName.put(OName) }
        val jsonArrayOrderID = JSONArray()
        for (OID in OrderID) { jsonArrayOrderID.put(OID) }
        val jsonArrayOrderQty = JSONArray()
        for (OQty in OrderQty) { jsonArrayOrderQty.put(OQty) }
        val jsonArrayOrderRate = JSONArray()
        for (ORate in OrderRate) { jsonArrayOrderRate.put(ORate) }
        val jsonArrayOrderUOM = JSONArray()
        for (OUOM in OrderUOM) { jsonArrayOrderUOM.put(OUOM) }

        val Name = jsonArrayOrderName.toString()
        val ID = jsonArrayOrderID.toString()
        val Qty = jsonArrayOrderQty.toString()
        val Rate = jsonArrayOrderRate.toString()
        val UOM = jsonArrayOrderUOM.toString()

        SubmitOrderData(Name, ID, Qty, Rate, UOM)
    }

    /**
     * The request is only queued here, and ClearCustomerName runs right after that, before any
     * reply arrives. So the preferences are reset and the report screen opens while the upload is
     * still pending, and the Toasts in the listeners appear later.
     */
    private fun SubmitOrderData(Name: String, ID: String, Qty: String, Rate: String, UOM: String) {
        val CustomerName = mPreferences!!.getString("CustomerNameSelect", "Customer");
        val CustomerID = mPreferences!!.getString("CustomerNameID", "ID");
        val BillNo = mPreferences!!.getString("BillNo", "BillNo");

        val lcCustomerID = CustomerID.toString();
        val lcCustomerName = CustomerName.toString();

        var responseListener: Response.Listener<String> = Response.Listener {
                response ->
            Log.e("response", response!!);
            try {
                val jsonObject = JSONObject(response);
                // getString throws when "success" or "message" is missing, or when the body is not
                // JSON. The catch below reports that as "Upload Error !".
                val success = jsonObject.getString("success");
                val message = jsonObject.getString("message");
                if (success.equals("1")) {
                    // After a successful upload, nonline is cleared for every row of this bill.
                    // The rows themselves stay in the table.
                    db.execSQL(
                        "UPDATE Salesorder SET nonline = '' WHERE Salesorder.nbillno = ?", arrayOf<Any?>(BillNo)
                    );
                    Toast.makeText(this, "Saved Successfully", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } catch (e: Exception) {
                e.printStackTrace();
                Toast.makeText(this, "Upload Error !" + e, Toast.LENGTH_LONG).show();
            }
        };
        var errorListener : Response.ErrorListener  = Response.ErrorListener {
                error ->
            Log.e("sellresponseerror", "" +error);
            Toast.makeText(this, "Upload Error !" + error, Toast.LENGTH_LONG).show();
        }

        var stringRequest = UploadOrderRequest(lcCustomerName, Name, ID, Qty, Rate, UOM, this, lcCustomerID, BillNo, URL_SAVE_ORDER_LIST, responseListener, errorListener)
        // Volley waits 100000 ms per attempt, retries once, and keeps the same timeout for the
        // retry because the multiplier is 1.0.
        stringRequest.retryPolicy = DefaultRetryPolicy(100000, 1, 1.0f);
        // A new request queue is created on every save.
        var requestQueue = Volley.newRequestQueue(this)
        requestQueue.add(stringRequest)

        ClearCustomerName()
    }

    private fun showDialog(lcFrom : String, lcMessageShow: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(lcMessageShow)
        builder.setMessage("Delete Data from Local Mobile Storage.")

        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> onDialogChoice(lcFrom)
                // This text matches no case in onDialogChoice, so pressing NO does nothing.
                DialogInterface.BUTTON_NEGATIVE -> onDialogChoice("Negative/No button clicked.")
            }
        }
        builder.setPositiveButton(Html.fromHtml("<font color = '#008000'>YES</font>"), dialogClickListener)
        builder.setNegativeButton(Html.fromHtml("<font color = '#008000'>NO</font>"), dialogClickListener)

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Accepts only the exact titles "DELETE" and "DELETE ALL" that the buttons pass to showDialog.
     */
    fun onDialogChoice(message: String) {
        if (message == "DELETE") {
            DeleteData()
        } else if (message == "DELETE ALL") {
            DeleteDataAll()
        }
    }

    /**
     * Removes only the current bill's rows, including rows with zero quantity. The total then
     * recalculates to "Rs.0".
     */
    private fun DeleteData() {
        val BillNo = mPreferences!!.getString("BillNo", "BillNo");
        var sqlQuery : String

        sqlQuery = "DELETE FROM Salesorder WHERE Salesorder.nbillno = ?"
        db.execSQL(sqlQuery, arrayOf<Any?>(BillNo))
        CalculateTotal()
        ClearCustomerName()
    }

    /**
     * Clears camount for every customer and deletes the order rows of all bills, not just the
     * current one.
     */
    private fun DeleteDataAll() {
        var sqlQuery : String
        sqlQuery = "UPDATE Customer SET camount = ''"
        db.execSQL(sqlQuery)
        sqlQuery = "DELETE FROM Salesorder"
        db.execSQL(sqlQuery)
        CalculateTotal()
        ClearCustomerName()
    }

    /**
     * Writes the same placeholder values that the getString defaults use. apply() saves them
     * asynchronously, and the next screen starts right after.
     */
    private fun ClearCustomerName() {
        preferencesEditor!!.putString("CustomerNameSelect", "Customer");
        preferencesEditor!!.putString("CustomerNameID", "ID");
        preferencesEditor!!.apply();

        var intent = Intent(this, SalesReportActivity::class.java)
        startActivity(intent)

    }

    private fun getTempData() {

        tempArrayList.clear()

        val BillNo = mPreferences!!.getString("BillNo", "BillNo");

        rsTempData = db.rawQuery(
            "SELECT Product.cname, Salesorder.cuom, Salesorder.nid, Salesorder.nqty " +
                    "FROM Salesorder " +
                    "LEFT OUTER JOIN Product ON Product.nid = Salesorder.nid " +
                    "WHERE Salesorder.nqty != 0 " +
                    "and Salesorder.nbillno = ?", arrayOf(BillNo));
        if (rsTempData.moveToFirst()) {
            do {
                val Cptname = rsTempData.getString(0);
                val Cuom = rsTempData.getString(1);
                val Cpid = rsTempData.getString(2);
                val nCqty = rsTempData.getString(3);
                val Cqty = nCqty.toDouble();

                tempArrayList.add(Temp(Cptname, Cuom, Cpid, Cqty));
            } while (rsTempData.moveToNext())
        }
        rsTempData.close()

        // A new adapter is created on every reload, with this activity as its quantity-click
        // listener.
        var tempAdapter = TempAdapter(tempArrayList, this)
        tempRecyclerView.adapter = tempAdapter
        CalculateTotal()
    }

    /**
     * Takes the item's current nqty from the list the adapter passes in and stores it in the
     * database. If the quantity is set to 0, the row stays in the table, but the nqty != 0 filters
     * leave it out of the list, the total and the upload.
     */
    override fun onQtyClick(name: ArrayList<Temp>, position: Int) {
        val BillNo = mPreferences!!.getString("BillNo", "BillNo");

        var sqlQuery : String
        val lnProdID: String
        val lnQty: Double
        // Both !! calls throw if the item has no id or no quantity.
        lnProdID = name[position].nid!!.toString()
        lnQty = name[position].nqty!!
        sqlQuery = "UPDATE Salesorder SET nqty = ? WHERE nbillno = ? AND nid = ?"
        db.execSQL(sqlQuery, arrayOf<Any?>(lnQty, BillNo, lnProdID))

        getTempData()
    }

    /**
     * Case-unit lines ("Cs") count rate × qty, for example 120 × 2 = 240. Other units divide by
     * Product.nperunit, for example 120 × 3 / 12 = 30. IFNULL makes the line count 0 when there is
     * no product match or nperunit is null.
     */
    private fun CalculateTotal() {
        val BillNo = mPreferences!!.getString("BillNo", "BillNo");

        rsTempTotal = db.rawQuery("SELECT Salesorder.cuom, (Salesorder.npurrate * Salesorder.nqty) As ncstotal, IFNULL((Salesorder.npurrate * Salesorder.nqty) / Product.nperunit, 0) As npctotal " +
                "FROM Salesorder " +
                "LEFT OUTER JOIN Product ON Product.nid = Salesorder.nid " +
                "WHERE Salesorder.nqty != 0 " +
                "and Salesorder.nbillno = ?", arrayOf(BillNo));

        var lnTotal = 0.0
        var nCUOM : String?
        var ncsTotal : String
        var npcTotal : String

        if (rsTempTotal.moveToFirst()) {
            do {
                nCUOM = rsTempTotal.getString(0);
                if (nCUOM == "Cs"){
                    ncsTotal = rsTempTotal.getString(1)
                    lnTotal += ncsTotal.toDouble()
                }else {
                    npcTotal = rsTempTotal.getString(2)
                    lnTotal += npcTotal.toDouble()
                }
            } while (rsTempTotal.moveToNext())
        }
        rsTempTotal.close()
        // "%.0f" rounds to a whole number, so 269.6 is shown as "Rs.270".
        findViewById<TextView>(R.id.tvTotalAmount).setText("Rs." + String.format("%.0f",lnTotal))
    }
}
