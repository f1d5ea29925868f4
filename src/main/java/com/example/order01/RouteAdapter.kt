/*
 * Shows route names in a RecyclerView and highlights the last tapped row. A tap stores the row in
 * rowIndex and rebinds every row so the colours refresh. It then passes the route and its adapter
 * position to the OnRouteNameClickListener.
 */
package com.example.order01

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

class RouteAdapter(private val routeList: ArrayList<Route>, private val clickListener: OnRouteNameClickListener): RecyclerView.Adapter<RouteAdapter.MyRouteViewHolder>() {

    /* for Change in Colour*/
    var rowIndex = -1


    class MyRouteViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
        val name: TextView =itemView.findViewById(R.id.tvRouteName)
        fun initialize(route: Route,action: OnRouteNameClickListener) {
            action.onRouteClick(route,adapterPosition)
        }


    }
    interface OnRouteNameClickListener{
        fun onRouteClick(route: Route,position: Int)
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyRouteViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.route_item, parent, false)
        return MyRouteViewHolder(itemView)

    }

    override fun onBindViewHolder(holder: MyRouteViewHolder, position: Int) {
        val currentItem = routeList[position]
        holder.name.text = currentItem.cname


        // The lambda uses the position captured at bind time to index routeList and set rowIndex.
        holder.itemView.setOnClickListener {
            rowIndex = position
            // Rebinding every row lets the previously highlighted row fall back to the default
            // colours.
            notifyDataSetChanged()
            holder.initialize(routeList[position],clickListener)
        }


        /* ---------------------------------------------------------------- Default color for line*/
        holder.itemView.setBackgroundColor(Color.parseColor("#BFFAC1"))
        holder.name.setTextColor(Color.parseColor("#000000"))
        // Every row is first painted in the default colours, so a recycled view loses any old
        // highlight. Only the row whose position equals rowIndex turns dark green with white text;
        // at the start value of -1, no row matches.
        if (rowIndex == position)
        {
            holder.itemView.setBackgroundColor(Color.parseColor("#217124"))
            holder.name.setTextColor(Color.parseColor("#FFFFFF"))
        }
        /* ---------------------------------------------------------------- Default color for line*/


    }


    override fun getItemCount(): Int {
        return routeList.size

    }
}
