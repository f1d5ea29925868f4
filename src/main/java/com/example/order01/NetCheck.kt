/*
 * Reports whether any of the given networks is a connected WIFI or MOBILE network, matching type
 * names without regard to case. An empty array returns false.
 */
package com.example.order01

import android.net.NetworkInfo

object NetCheck {
    fun haveNetwork(networkInfos: Array<out NetworkInfo>): Boolean {
        var have_WIFI = false
        var have_MobileData = false

        for (info in networkInfos) {
            if (info.getTypeName().equals("WIFI", ignoreCase = true)) if (info.isConnected()) have_WIFI = true
            if (info.getTypeName().equals("MOBILE", ignoreCase = true)) if (info.isConnected()) have_MobileData = true
        }
        return have_WIFI || have_MobileData
    }

}
