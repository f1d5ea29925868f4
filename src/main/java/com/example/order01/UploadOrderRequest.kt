/*
 * Sends as POST form fields the customer name and id, bill number, name, id, quantity, rate (under
 * PurRate) and uom, plus the device serial, server, database name and user name held by
 * TempViewActivity.
 */
package com.example.order01

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class UploadOrderRequest(private val lcCustomerName:String, private val Name:String, private val ID:String,private val Qty: String,private val Rate: String,private val UOM: String,private val activity: TempViewActivity,private val lcCustomerID:String, private val BillNo:String,url: String,listener: Response.Listener<String>,errorListener: Response.ErrorListener): StringRequest(Method.POST,url,listener,errorListener) {
    /**
     * Volley calls this when building the body, so the activity's stored values are read then, not
     * at construction.
     */
    override fun getParams(): MutableMap<String, String> {
        val params = HashMap<String,String>()
        params["NameSelect"] = lcCustomerName
        params["Name"] = Name
        params["ID"] = ID
        params["Qty"] = Qty
        params["PurRate"] = Rate
        params["uom"] = UOM
        params ["devicecode"]= activity.lcStoredDeviceSerialNo
        params ["server"]= activity.lcStoredServer
        params ["dbname"]= activity.lcStoredDBName
        params ["username"]= activity.lcStoredUserName
        params["partyid"] = lcCustomerID
        params["billno"] = BillNo
        return params
        }
}
