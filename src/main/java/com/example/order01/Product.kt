/*
 * Holds one product's fields as nullable, mutable values that all default to null, so an instance
 * can be built empty.
 */
package com.example.order01

data class Product(var ccompanyid:String? = null, var cname:String?=null, var cuom:String? = null, var nid:String?=null, var nperunit:String?=null, var nstock:String?=null, var cperunit:String?=null, var cstock:String?=null, var nqty:Double?=null, var npurrate:String?=null)
