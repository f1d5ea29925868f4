/*
 * Holds the name, cuom, id and quantity of one row that TempAdapter shows and edits.
 */
package com.example.order01

data class Temp(
        var cname: String? = null,
        var cuom: String? = null,
        var nid: String? = null,
        var nqty: Double? = null
)
