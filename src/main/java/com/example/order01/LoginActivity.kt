/*
 * Shows the login screen and decides whether this device must be activated, or rechecked with the
 * server, before use. onCreate loads stored sign-in values from shared preferences. When none
 * exist, showdialog asks for a four-character code. Otherwise ConnectDevices runs once at least
 * seven days have passed since the stored last check date. ConnectDevices posts the serial number,
 * a timestamp and the code to a server endpoint; a success reply is saved back into the same
 * preferences, while a failure reply, an unreadable reply or a network error closes the activity.
 * The login button saves three display flags and opens MainActivity.
 */
package com.example.order01

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

/**
 * Keeps sign-in state in fields so that onCreate, the dialog callback, getParams and the response
 * listener all read and update the same values.
 */
class LoginActivity : AppCompatActivity() {
    var lnAndroidVersion: Int =0
    /**
     * mPreferences and preferencesEditor are set in onCreate before any other method runs, which
     * the !! accesses below rely on.
     */
    var mPreferences: SharedPreferences? = null
    var preferencesEditor: SharedPreferences.Editor? = null
    /**
     * Name of the preferences file, opened with mode 0 so it is private to the app.
     */
    var sharedprofFile: String = "com.example.firebaserecyclerviewkotlin"
    var URL_VALIDATE_DEVICES = "https://orders.example/PHP/loginphp/Validatedevices2.php"
    /**
     * Serial number sent by getParams. It comes from DeviceInfo on first activation and from
     * storage on a recheck, and is replaced by the server's cserialno on success.
     */
    var lcDeviceSerialNo: String = ""
    /**
     * Set once in onCreate, then both sent to the server and stored as SignedInDateTime.
     */
    var lcDeviceSqlDateTime: String = ""
    /**
     * Stays "NO" for a periodic recheck; showdialog replaces it with the entered code before a
     * first activation.
     */
    var lcEnteredOTP: String = "NO"
    var lcActivationCode = ""

    /**
     * Each lcStored field mirrors a preference key. The default passed when reading it acts as a
     * "never stored" marker, for example "Device" for SignedInDeviceName.
     */
    var lcStoredCustomerCode= ""
    var lcStoredServer= ""
    var lcStoredDBName= ""
    var lcStoredUserName= ""
    var lcStoredDateTime= ""
    var lcStoredDeviceSerialNo= ""
    var lcStoredLastCheckDate= ""
    var lcStoredShowPcePerUnit= ""
    var lcStoredShowRate= ""
    var lcStoredShowStock= ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Request timestamp in year.month.day hours:minutes:seconds form, on a 24-hour clock.
        val simpleDateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss")
        val currentDateAndTime = simpleDateFormat.format(Date())
        lcDeviceSqlDateTime = currentDateAndTime
        // Checking Device Permission
        mPreferences = getSharedPreferences(sharedprofFile, 0)
        preferencesEditor = mPreferences!!.edit()
        lcStoredCustomerCode = mPreferences!!.getString("SignedInDeviceName", "Device").toString()
        lcStoredServer = mPreferences!!.getString("SignedInDeviceServer", "Server").toString()
        lcStoredDBName = mPreferences!!.getString("SignedInDeviceDBName", "DBName").toString()
        lcStoredUserName  = mPreferences!!.getString("SignedInDeviceUserName", "UserName").toString()
        lcStoredDateTime  = mPreferences!!.getString("SignedInDateTime", "DateTime").toString()
        lcStoredDeviceSerialNo  = mPreferences!!.getString("SignedInDeviceSerialNo", "SerialNo").toString()
        lcStoredLastCheckDate  = mPreferences!!.getString("SignedInDeviceLastCheckDate", "LastCheckDate").toString()
        lcStoredShowPcePerUnit  = mPreferences!!.getString("ShowPcePerUnit", "NO").toString()
        lcStoredShowRate = mPreferences!!.getString("ShowRate", "NO").toString()
        lcStoredShowStock = mPreferences!!.getString("ShowStock", "NO").toString()
        val todayDateFormat = SimpleDateFormat("dd/MM/yyyy")
        val todayDateAndTime = todayDateFormat.format(Date())
        // On first run there is no check date, so today becomes the start of the seven-day window.
        // The value waits in the editor until a later apply() commits it.
        if (lcStoredLastCheckDate=="LastCheckDate")
        {
            lcStoredLastCheckDate = todayDateAndTime
            preferencesEditor!!.putString("SignedInDeviceLastCheckDate", lcStoredLastCheckDate)
        }
        // No stored device name means this device was never activated, so the activation dialog is
        // shown instead of a recheck.
        if (lcStoredCustomerCode== "Device")
        {
            // DeviceInfo.getSerialNumber() may return null; an empty string is then sent.
            lcDeviceSerialNo = DeviceInfo.getSerialNumber() ?: ""
            showdialog()
        }
        else
        {
            // rechecking The Device Permission
            val Date1 = todayDateFormat.parse(lcStoredLastCheckDate)
            // Both dates are parsed without a time of day, and abs makes a stored date in the
            // future count the same as one in the past.
            val Date2 = todayDateFormat.parse(todayDateAndTime)
            val difference: Long = Math.abs(Date2.getTime() - Date1.getTime())
            // Integer division by 86,400,000 ms per day: 604,800,000 ms gives 7 and triggers a
            // recheck, while anything shorter gives 6 or less.
            val differenceDates = difference / (24 * 60 * 60 * 1000)

            val lnDaysDifference = differenceDates.toString()
            if (Integer.parseInt(lnDaysDifference)>=7)
            {
                // The recheck sends the stored serial with otp "NO". It also moves the check date
                // to today, so a successful reply saves it and restarts the window.
                lcDeviceSerialNo = lcStoredDeviceSerialNo
                lcStoredLastCheckDate = todayDateAndTime
                ConnectDevices()
            }
        }
        // API level 23 and below keep the default background with black text; newer levels get the
        // background3 image with white text.
        lnAndroidVersion = android.os.Build.VERSION.SDK_INT
        if (lnAndroidVersion <= 23 ) {
            findViewById<TextView>(R.id.CompanyName).setTextColor(Color.BLACK)
            findViewById<TextView>(R.id.Welcome).setTextColor(Color.BLACK)
            findViewById<TextView>(R.id.Contact).setTextColor(Color.BLACK)
            findViewById<CheckBox>(R.id.chkPcsPerUnit).setTextColor(Color.BLACK)
            findViewById<CheckBox>(R.id.chkRate).setTextColor(Color.BLACK)
            findViewById<CheckBox>(R.id.chkStock).setTextColor(Color.BLACK)
        }
        else
        {
            findViewById<ConstraintLayout>(R.id.loginForm).setBackgroundResource(R.drawable.background3);
            findViewById<TextView>(R.id.CompanyName).setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.Welcome).setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.Contact).setTextColor(Color.WHITE)
            findViewById<CheckBox>(R.id.chkPcsPerUnit).setTextColor(Color.WHITE)
            findViewById<CheckBox>(R.id.chkRate).setTextColor(Color.WHITE)
            findViewById<CheckBox>(R.id.chkStock).setTextColor(Color.WHITE)
        }
        // Checkbox states come from the stored YES/NO flags. Any value other than "YES", including
        // the "NO" default, leaves a box unchecked.
        mPreferences = getSharedPreferences(sharedprofFile, 0)
        preferencesEditor = mPreferences!!.edit()
        lcStoredShowPcePerUnit = mPreferences!!.getString("ShowPcePerUnit", "NO").toString()
        lcStoredShowRate = mPreferences!!.getString("ShowRate", "NO").toString()
        lcStoredShowStock = mPreferences!!.getString("ShowStock", "NO").toString()
        if (lcStoredShowPcePerUnit=="YES") findViewById<CheckBox>(R.id.chkPcsPerUnit).setChecked(true)
        if (lcStoredShowRate=="YES") findViewById<CheckBox>(R.id.chkRate).setChecked(true)
        if (lcStoredShowStock=="YES") findViewById<CheckBox>(R.id.chkStock).setChecked(true)
        findViewById<Button>(R.id.btnConfig).setOnClickListener {
            val lcMainMenu = Intent(this,Config::class.java)
            startActivity(lcMainMenu)
        }
        // Resets the customer selection and bill number to their start values, then saves the
        // three checkbox states as YES or NO before opening MainActivity.
        findViewById<Button>(R.id.loginbutton).setOnClickListener{
            preferencesEditor!!.putString("CustomerNameSelect", "CUSTOMER")
            preferencesEditor!!.putString("CustomerNameID", "CUSTOMER")
            preferencesEditor!!.putString("BillNo", "0")
            preferencesEditor!!.apply()
            if (findViewById<CheckBox>(R.id.chkPcsPerUnit).isChecked) lcStoredShowPcePerUnit = "YES" else lcStoredShowPcePerUnit = "NO"
            if (findViewById<CheckBox>(R.id.chkRate).isChecked) lcStoredShowRate = "YES" else lcStoredShowRate = "NO"
            if (findViewById<CheckBox>(R.id.chkStock).isChecked) lcStoredShowStock = "YES" else lcStoredShowStock = "NO"
            preferencesEditor!!.putString("ShowPcePerUnit", lcStoredShowPcePerUnit)
            preferencesEditor!!.putString("ShowRate", lcStoredShowRate)
            preferencesEditor!!.putString("ShowStock", lcStoredShowStock)
            preferencesEditor!!.apply()
            val lcMainMenu = Intent(this, MainActivity::class.java)
            startActivity(lcMainMenu)
        }
        findViewById<Button>(R.id.Exit).setOnClickListener{
            finish()
        }
    }

    /**
     * Sends one POST request. The outcome is handled later in the listeners and is not returned to
     * the caller.
     */
    fun ConnectDevices() {
        val stringRequest = object : StringRequest(Request.Method.POST, URL_VALIDATE_DEVICES,
            Response.Listener { response ->
                val jsonObject: JSONObject
                Log.e("anyText", response)
                try {
                    jsonObject = JSONObject(response)
                    val resultSuccess = jsonObject.getString("success")
                    val resultMessage = jsonObject.getString("message")
                    val resultName = jsonObject.getString("cname")
                    val resultSerialNo = jsonObject.getString("cserialno")
                    val resultStatus = jsonObject.getString("cstatus")
                    val resultServer = jsonObject.getString("cserver")
                    val resultDBName = jsonObject.getString("cdbname")
                    val resultUserName = jsonObject.getString("cusername")
                    // Only "1" stores the reply. Every field is saved, including the check date
                    // set by onCreate, and then the lcStored fields are read back from
                    // preferences, which apply() has already updated in memory.
                    if (resultSuccess == "1") {
                        lcDeviceSerialNo = resultSerialNo
                        preferencesEditor!!.putString("SignedInDevice", "true")
                        preferencesEditor!!.putString("SignedInDeviceName", resultName)
                        preferencesEditor!!.putString("SignedInDeviceStatus", resultStatus)
                        preferencesEditor!!.putString("SignedInDeviceServer", resultServer)
                        preferencesEditor!!.putString("SignedInDeviceDBName", resultDBName)
                        preferencesEditor!!.putString("SignedInDeviceUserName", resultUserName)
                        preferencesEditor!!.putString("SignedInDateTime", lcDeviceSqlDateTime)
                        preferencesEditor!!.putString("SignedInDeviceSerialNo", lcDeviceSerialNo)
                        preferencesEditor!!.putString("SignedInDeviceLastCheckDate", lcStoredLastCheckDate)
                        preferencesEditor!!.apply()
                        lcStoredCustomerCode= mPreferences!!.getString("SignedInDeviceName", "Device").toString()
                        lcStoredServer= mPreferences!!.getString("SignedInDeviceServer", "Server").toString()
                        lcStoredDBName= mPreferences!!.getString("SignedInDeviceDBName", "DBName").toString()
                        lcStoredUserName  = mPreferences!!.getString("SignedInDeviceUserName", "UserName").toString()
                        lcStoredDateTime  = mPreferences!!.getString("SignedInDateTime", "DateTime").toString()
                        lcStoredDeviceSerialNo  = mPreferences!!.getString("SignedInDeviceSerialNo", "SerialNo").toString()
                        lcStoredLastCheckDate  = mPreferences!!.getString("SignedInDeviceLastCheckDate", "LastCheckDate").toString()
                        lcStoredShowPcePerUnit  = mPreferences!!.getString("ShowPcePerUnit", "NO").toString()
                        lcStoredShowRate = mPreferences!!.getString("ShowRate", "NO").toString()
                        lcStoredShowStock = mPreferences!!.getString("ShowStock", "NO").toString()
                    }

                    // "0" closes the screen; any other success value leaves it open and changes
                    // nothing.
                    if (resultSuccess == "0")
                    {
                        finish()
                    }
                } catch (e: Exception) {
                    // A reply that is not JSON, or that lacks any of the eight keys read above,
                    // throws here and also closes the screen.
                    e.printStackTrace()
                    finish()
                }
            },
            Response.ErrorListener { finish() }) {
            // Volley reads these form fields when it builds the request body, so the field values
            // current at send time are the ones posted.
            override fun getParams(): Map<String, String> {
                // Instantiating params HashMap
                val params = HashMap<String, String>()
                params["serialno"] = lcDeviceSerialNo
                params["sqldatetime"] = lcDeviceSqlDateTime
                params["otp"] = lcEnteredOTP
                return params
            }
        }
        // executing the volley Request Queue to process the request made above
        stringRequest.retryPolicy = DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // A new request queue is created on every call. The request added to it carries the
        // 100,000 ms per-attempt timeout set above, with Volley's default retry count and backoff
        // multiplier.
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.add(stringRequest)
    }

    fun showdialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Activation Code")
        val input = EditText(this)
        input.hint = "Enter OTP"
        input.inputType = InputType.TYPE_CLASS_PHONE
        builder.setView(input)
        // The code is accepted only if it has exactly four characters; it then becomes the otp
        // sent by ConnectDevices.
        builder.setPositiveButton("OK") { dialogInterface, i ->
            lcActivationCode = input.text.toString()
            if (lcActivationCode != "" && lcActivationCode.length == 4) {
                lcEnteredOTP = lcActivationCode
                ConnectDevices()
                // Shown as soon as the request is queued, before the server answers; a later
                // failure reply still closes the activity. A duration of 1 is Toast.LENGTH_LONG.
                Toast.makeText(this, "Activation Success", 1).show()
            } else {
                Toast.makeText(this, "Activation Code is Invalid", 1).show()
                finish()
            }
        }
        // Cancelling, like entering an invalid code, closes the activity.
        builder.setNegativeButton("Cancel") { dialogInterface, i ->
            dialogInterface.cancel()
            finish()
        }
        builder.show()
    }
}
