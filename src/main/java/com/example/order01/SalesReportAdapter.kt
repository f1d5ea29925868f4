/*
 * Shows SalesReport rows in a RecyclerView and reports a tapped row through SalesReportNameClick.
 * onBindViewHolder fills each card's bill number, name, amount and online texts and sets a click
 * listener. That listener calls the holder's initialize, which passes the row's bill number, name
 * and party id, with the holder's adapter position, to the callback given to the constructor.
 */
package com.example.order01

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class SalesReportAdapter(private val dataset: ArrayList<SalesReport>,private val onSalesReportNameClick:SalesReportNameClick)
    :RecyclerView.Adapter<SalesReportAdapter.MyViewHolder>() {
    class MyViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview) {
        var cbillno = itemView.findViewById<TextView>(R.id.tvSRCVbillno)
        var cname = itemView.findViewById<TextView>(R.id.tvSRCVname)
        var camount = itemView.findViewById<TextView>(R.id.tvSRCVamount)
        var nonline = itemView.findViewById<TextView>(R.id.tvSRCVOnline)
        fun initialize(
            BillNo: String,
            Name: String,
            PartyID: String,
            action: SalesReportNameClick
        ) {
            // adapterPosition is read at tap time, so it can differ from the position the texts
            // were bound with if the list changed since.
            action.onClick(BillNo, Name, PartyID, adapterPosition)
        }
    }
    interface SalesReportNameClick {
        fun onClick(billNo: String, name: String, partyid: String, position: Int)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.card_salesreport,parent,false)
        return MyViewHolder(itemView)
    }
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.cbillno.text = dataset[position].cbillno
        holder.cname.text = dataset[position].cname
        holder.camount.text = dataset[position].namount
        holder.nonline.text = dataset[position].nonline
        holder.itemView.setOnClickListener() {
            holder.initialize(
                dataset[position].cbillno,
                dataset[position].cname,
                dataset[position].npartyid,
                onSalesReportNameClick
            )
        }
    }

    override fun getItemCount(): Int {
        return dataset.size
    }
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    /**
     * Each position is its own view type, so a recycled holder only comes back to the same
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
