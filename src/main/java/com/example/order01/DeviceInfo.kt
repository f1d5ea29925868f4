/*
 * Looks up a device serial by reading system properties through reflection, trying each in turn
 * until one is non-empty, then falling back to Build.SERIAL.
 */
package com.example.order01

import android.os.Build

object DeviceInfo {
    fun getSerialNumber(): String? {
        var serialNumber: String? = null
        try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)
            serialNumber = get.invoke(c, "gsm.sn1") as String
            if (serialNumber == "") serialNumber = get.invoke(c, "ril.serialnumber") as String
            if (serialNumber == "") serialNumber = get.invoke(c, "ro.serialno") as String
            if (serialNumber == "") serialNumber = get.invoke(c, "sys.serialnumber") as String
            if (serialNumber == "") serialNumber = Build.SERIAL
            // An "unknown" result becomes "IN" plus the incremental build version. Any exception
            // along the way returns null instead.
            if (serialNumber == "unknown") serialNumber = "IN" + Build.VERSION.INCREMENTAL
        }
        catch (e: Exception) {
            e.printStackTrace()
            serialNumber = null
        }
        return serialNumber
    }
}
