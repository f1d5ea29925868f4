/*
 * Holds one route's nid and cname, both nullable and defaulting to null.
 */
package com.example.order01

data class Route(
    var nid : String? = null,
    var cname : String? = null,
)
