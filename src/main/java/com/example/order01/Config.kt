/*
 * Lets the user pick two text sizes, ProductSize and PartySize, and keeps them as strings in a
 * private SharedPreferences file. It also offers to wipe that file. onCreate opens the file and
 * its editor before wiring any handler, then loads or seeds the sizes and shows them on the two
 * labels. Each size button changes its value, saves it at once with apply() and resizes its label.
 * A confirm dialog sends its answer to onDialogChoice, and Save closes this screen and opens
 * LoginActivity.
 */
package com.example.order01

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Html
import android.util.TypedValue.COMPLEX_UNIT_SP

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_config.*

class Config : AppCompatActivity() {
    var sharedprofFile = "com.example.firebaserecyclerviewkotlin"
    var mPreferences: SharedPreferences? = null
    var preferencesEditor: SharedPreferences.Editor? = null
    // Scratch integer shared by the four size buttons. Each handler first reloads it from the
    // current string, so no value carries over between buttons.
    var lnSizeCounter = 0
    var lcProductSize = ""
    var lcPartySize = ""
    @SuppressLint("CutPasteId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config)
        this.mPreferences = getSharedPreferences(sharedprofFile, MODE_PRIVATE)
        this.preferencesEditor = mPreferences!!.edit()
        // Sizes are stored as strings. A missing ProductSize reads as "12" and a missing PartySize
        // reads as "15".
        lcProductSize = mPreferences!!.getString("ProductSize", "12").toString()
        lcPartySize = mPreferences!!.getString("PartySize", "15").toString()
        // Writes the defaults only when PartySize is absent and ProductSize reads 12, as on first
        // run. If ProductSize were stored as 14 without PartySize, this is skipped, and PartySize
        // stays at the default 15 without being saved.
        if(lcProductSize=="12" && !mPreferences!!.contains("PartySize")){
            lcProductSize = "12"
            lcPartySize = "15"
            preferencesEditor!!.putString("ProductSize", lcProductSize)
            preferencesEditor!!.putString("PartySize", lcPartySize)
            preferencesEditor!!.apply()
        }
        tvProductSize.setTextSize(COMPLEX_UNIT_SP,lcProductSize.toFloat())
        tvPartySize.setTextSize(COMPLEX_UNIT_SP,lcPartySize.toFloat())
        // Tapping a size label resets that size to its minimum: 12 for products, 15 for parties.
        tvProductSize.setOnClickListener {
            lcProductSize = "12"
            tvProductSize.setTextSize(COMPLEX_UNIT_SP,lcProductSize.toFloat())
            preferencesEditor!!.putString("ProductSize", lcProductSize)
            preferencesEditor!!.apply()
        }
        tvPartySize.setOnClickListener {
            lcPartySize = "15"
            tvPartySize.setTextSize(COMPLEX_UNIT_SP,lcPartySize.toFloat())
            preferencesEditor!!.putString("PartySize", lcPartySize)
            preferencesEditor!!.apply()
        }

        // Product size stays within 12 to 25. From 13 a minus tap gives 12, and at 12 it does
        // nothing.
        btnProductMinus.setOnClickListener {
            lnSizeCounter=lcProductSize.toInt()
            if(lnSizeCounter>12){
                lnSizeCounter -= 1
                lcProductSize=lnSizeCounter.toString()
                tvProductSize.setTextSize(COMPLEX_UNIT_SP,lcProductSize.toFloat())
                preferencesEditor!!.putString("ProductSize", lcProductSize)
                preferencesEditor!!.apply()
            } }
        btnProductPlus.setOnClickListener {
            lnSizeCounter=lcProductSize.toInt()
            if(lnSizeCounter<25){
                lnSizeCounter += 1
                lcProductSize=lnSizeCounter.toString()
                tvProductSize.setTextSize(COMPLEX_UNIT_SP,lcProductSize.toFloat())
                preferencesEditor!!.putString("ProductSize", lcProductSize)
                preferencesEditor!!.apply()
            }}
        // Party size stays within 15 to 25. From 16 a minus tap gives 15, and at 25 plus does
        // nothing.
        btnPartyMinus.setOnClickListener {
            lnSizeCounter=lcPartySize.toInt()
            if(lnSizeCounter>15){
                lnSizeCounter -= 1
                lcPartySize=lnSizeCounter.toString()
                tvPartySize.setTextSize(COMPLEX_UNIT_SP,lcPartySize.toFloat())
                preferencesEditor!!.putString("PartySize", lcPartySize)
                preferencesEditor!!.apply()
            } }
        btnPartyPlus.setOnClickListener {
            lnSizeCounter=lcPartySize.toInt()
            if(lnSizeCounter<25){
                lnSizeCounter += 1
                lcPartySize=lnSizeCounter.toString()
                tvPartySize.setTextSize(COMPLEX_UNIT_SP,lcPartySize.toFloat())
                preferencesEditor!!.putString("PartySize", lcPartySize)
                preferencesEditor!!.apply()
            }}
        btnDeactivate.setOnClickListener{
            showDialog("DEACTIVE","Are you Sure to DEACTIVE ?")
        }
        // Closes this screen first, then opens LoginActivity. No save happens here, because each
        // size button has already saved its value.
        btnSave.setOnClickListener{
            finish()
            val lcMainMenu = Intent(this@Config, LoginActivity::class.java);
            startActivity(lcMainMenu)
        }




    }
    private fun  showDialog(lcFrom:String,lcMessageShow:String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(lcMessageShow)
        builder.setMessage("Delete All Data from Local Mobile Storage.")
        // Yes passes lcFrom, which is "DEACTIVE" from btnDeactivate, so only Yes clears data. No
        // passes a text that onDialogChoice ignores.
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> onDialogChoice(lcFrom)
                DialogInterface.BUTTON_NEGATIVE -> onDialogChoice("Negative/No button clicked.")
            }
        }
        builder.setPositiveButton(Html.fromHtml("<font color = '#008000'>YES</font>"), dialogClickListener) //dark green
        builder.setNegativeButton(Html.fromHtml("<font color = '#008000'>NO</font>"), dialogClickListener) //dark green
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    // clears all stored preferences and closes the screen when deactivating
    fun Context.onDialogChoice(message: String) {
        if(message=="DEACTIVE") {
            // clear() removes every key in the file, including both sizes, so the next onCreate
            // seeds 12 and 15 again.
            preferencesEditor!!.clear()
            preferencesEditor!!.apply()
            finish()
        }
    }

}
