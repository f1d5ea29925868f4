/*
 * Opens the app's local SQLite database at version 1 and, when it is first created, builds five
 * tables for company names, customers, routes, sales orders and products.
 */
package com.example.order01

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class MyHelper : SQLiteOpenHelper {
    constructor(context: Context) : super(context, "AppDBAgy", null, 1)

    override fun onCreate(db: SQLiteDatabase?) {
        // db is nullable in the signature, so each statement is skipped when it is null.
        db?.execSQL("CREATE TABLE CompanyName (cname char(100))")
        db?.execSQL("CREATE TABLE Customer (cname char(100), cgroupid char(100), ccity char(50), npartyid char(10), camount char(25))")
        db?.execSQL("CREATE TABLE Route (nid char(10), cname char(100))")
        db?.execSQL("CREATE TABLE Salesorder (nbillno Integer(10), ccustomer char(100), nid char(10), nqty Numeric(12,2), npurrate Numeric(10,2), npartyid char(10), cuom char(10), nonline char(1), nperunit Integer(10))")
        db?.execSQL("CREATE TABLE Product (ccompanyid char(50), cname char(50), cuom char(25), cduom char(25), nid char(10), nstock char(10), nqty Numeric(10,2), npurrate Numeric(10,2), ndpurrate Numeric(10,2), nperunit Integer(10))")
    }

    /**
     * The upgrade hook is empty, so raising the version in the constructor leaves existing tables
     * as they are.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
