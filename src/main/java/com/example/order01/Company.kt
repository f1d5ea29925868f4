/*
 * Holds one company record whose single nullable field defaults to null.
 */
package com.example.order01

data class Company(
    var cname: String? = null
)
