package com.example.order01

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class SalesReportAdapter(private val dataset: ArrayList<SalesReport>,private val onSalesReportNameClick:SalesReportNameClick)
    :RecyclerView.Adapter<SalesReportAdapter.MyViewHolder>() {
    class MyViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview) {
        var cbillno = itemView.findViewById<View>(R.id.tvSRCVbillno) as TextView
        var cname = itemView.findViewById<View>(R.id.tvSRCVname) as TextView
        var camount = itemView.findViewById<View>(R.id.tvSRCVamount) as TextView
        var nonline = itemView.findViewById<View>(R.id.tvSRCVOnline) as TextView
        fun initialize(
            BillNo: String,
            Name: String,
            PartyID: String,
            action: SalesReportNameClick
        ) {
            action.onClick(BillNo.toString(), Name.toString(), PartyID, adapterPosition)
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
        val cbillno: TextView = holder.cbillno
        val cname: TextView = holder.cname
        val camount: TextView = holder.camount
        val nonline: TextView = holder.nonline

        cbillno.text = dataset[position].cbillno
        cname.text = dataset[position].cname
        camount.text = dataset[position].namount
        nonline.text = dataset[position].nonline
        holder.itemView.setOnClickListener() {
            holder.initialize(
                dataset[position].cbillno,
                dataset[position].cname,
                dataset[position].npartyid,
                onSalesReportNameClick
            );
        };
    }

    override fun getItemCount(): Int {
        return dataset.size
    }
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
