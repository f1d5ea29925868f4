package com.example.order01

import android.text.Editable
import android.text.TextWatcher

class ProductRateWatcher(
    private val holder: ProductAdapter.MyViewHolder,
    private val adapter: ProductAdapter,
    private val position: Int
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
    {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
    {
    }
    override fun afterTextChanged(s: Editable?)
    {
        val lnRateLength: String = holder.Rate.text.toString()
        var lcPrevRate: Double? = 1.00
        var lnPrevQty: Double? = (adapter.userList[position] as Product).nqty


        if (lnRateLength.length == 0)
        {
            adapter.lcNewRate = lcPrevRate!!
        }
        else
        {
            adapter.lcNewRate = holder.Rate.text.toString().toDoubleOrNull() ?: 0.0
        }


        if (adapter.lcNewRate!! > 0.00)
        {

            (adapter.userList[position] as Product).npurrate =adapter.lcNewRate!!.toString()
            (adapter.userList[position] as Product).nqty =lnPrevQty

            holder.Qty.setText(lnPrevQty.toString())

        }

    }
}
