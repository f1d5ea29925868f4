/*
 * Shows a list of Customer records in a RecyclerView, one customer_item row per entry, and passes
 * a tapped row to the supplied listener. onCreateViewHolder inflates each row and stores the
 * parent's context. onBindViewHolder then uses that context to read a text size from private
 * shared preferences, fills the row and sizes the name text. The holder keeps the three TextViews
 * and wires the row click.
 */
package com.example.order01

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.Dimension
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

class CustomerAdapter(private val customerList:ArrayList<Customer>, private val clickListener : OnCustomerNameClickListener): RecyclerView.Adapter<CustomerAdapter.CustomerViewHolder>() {

    var context: Context? = null
    var lcPartySize = ""
    var sharedprofFile = "com.example.firebaserecyclerviewkotlin"
    var mPreferences: SharedPreferences? = null
    var preferencesEditor: SharedPreferences.Editor? = null
    var rootView: View? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomerViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.customer_item,parent,false)
        context = parent.context
        // Casting requires the parent's context to be an Activity; any other context throws
        // ClassCastException here.
        rootView = (context as Activity).window.decorView.findViewById(android.R.id.content)
        return CustomerViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: CustomerViewHolder, position: Int) {
        mPreferences = context?.getSharedPreferences(sharedprofFile, Context.MODE_PRIVATE)
        preferencesEditor = mPreferences!!.edit()     // Preferences Editor
        // A missing key falls back to "15", so names show at 15sp, while a stored "18" gives 18sp.
        // The value must parse as a float at the setTextSize call below, or toFloat throws.
        lcPartySize = mPreferences!!.getString("PartySize", "15").toString()
        val currentitem=customerList[position]

        holder.name.text=currentitem.cname
        holder.city.text = currentitem.ccity
        holder.amount.text = currentitem.camount
        holder.initialize(customerList[position], clickListener)
        holder.name.setTextSize(Dimension.SP,lcPartySize.toFloat())

    }

    override fun getItemCount(): Int {
        return customerList.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return position
    }

    class CustomerViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView){
        val name = itemView.findViewById<TextView>(R.id.tvName)
        val city = itemView.findViewById<TextView>(R.id.tvCity)
        val amount = itemView.findViewById<TextView>(R.id.tvAmount)
        fun initialize(customer:Customer, action: OnCustomerNameClickListener){
            name.text = customer.cname
            city.text = customer.ccity
            amount.text = customer.camount
            itemView.setOnClickListener{
                // adapterPosition is read when the row is tapped, so it gives the row's current
                // place rather than the position it was bound at.
                action.onCustomerClick(customer,adapterPosition)
            }
        }

    }
    interface OnCustomerNameClickListener{
        fun onCustomerClick(customer: Customer,position: Int)
    }

}
