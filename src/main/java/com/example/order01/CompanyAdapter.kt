/*
 * Shows each Company's cname in a RecyclerView row and keeps one row highlighted. A click records
 * that row's position in RowIndex and redraws every row so only that row is highlighted. It then
 * hands the company to the OnCompanyNameClickListener given at construction.
 */
package com.example.order01

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class CompanyAdapter (private val companyList: ArrayList<Company>, private val clickListener: OnCompanyNameClickListener)
    : RecyclerView.Adapter<CompanyAdapter.MyCompanyViewHolder>() {
    /**
     * Position of the highlighted row. It starts at -1, which matches no position, so no row is
     * highlighted until the first click.
     */
    var RowIndex = -1

    class MyCompanyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val Name: TextView = itemView.findViewById(R.id.tvCompanyName)
        fun initialize(company: Company, action: OnCompanyNameClickListener) {
            action.onCompanyClick(company, adapterPosition)
        }
    }
    interface OnCompanyNameClickListener {
        fun onCompanyClick(company: Company, position: Int)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyCompanyViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.company_item, parent, false)
        return MyCompanyViewHolder(itemView)
    }
    override fun onBindViewHolder(holder: MyCompanyViewHolder, position: Int) {
        val currentItem = companyList[position]
        holder.Name.text = currentItem.cname
        holder.itemView.setOnClickListener {
            RowIndex = position
            // Rebinds every row, so the row highlighted before goes back to the default colors and
            // the clicked row takes the highlight.
            notifyDataSetChanged()
            holder.initialize(companyList[position], clickListener)
        }
        // The default colors are set on every bind because row views are reused. Without this, a
        // recycled view would keep an earlier highlight.
        holder.itemView.setBackgroundColor(Color.parseColor("#BFFAC1"))
        holder.Name.setTextColor(Color.parseColor("#000000"))
        // highlight the selected row
        if(RowIndex == position){
            holder.itemView.setBackgroundColor(Color.parseColor("#217124"))
            holder.Name.setTextColor(Color.parseColor("#FFFFFF"))
        }

    }
    override fun getItemCount(): Int {
        return companyList.size
    }
}
