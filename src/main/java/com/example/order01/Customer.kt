/*
 * Holds one customer record as five nullable String fields, each defaulting to null.
 */
package com.example.order01

data class Customer(
    var cname: String? = null,
    var cgroupid:String? = null,
    var ccity:String? = null,
    var npartyid:String? = null,
    var camount:String? = null
)
