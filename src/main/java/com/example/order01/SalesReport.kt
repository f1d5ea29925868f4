/*
 * Holds one sales report row; all five fields are non-null strings, amount included.
 */
package com.example.order01

data class SalesReport(
    var cname : String,
    var namount : String,
    var npartyid : String,
    var nonline : String,
    var cbillno : String,

)
