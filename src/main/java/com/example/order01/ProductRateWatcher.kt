/*
 * Listens to one product row's rate field: after each edit it parses the text into the adapter's
 * shared lcNewRate and, when that is positive, stores it as the row's npurrate while keeping its
 * nqty.
 */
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
        val lcRate = holder.Rate.text.toString()
        val lcPrevRate = 1.00
        val lnPrevQty = adapter.userList[position].nqty


        // Empty text falls back to 1.00; unparsable text such as "12a" becomes 0.0, which fails
        // the check below and leaves the row unchanged.
        if (lcRate.length == 0)
        {
            adapter.lcNewRate = lcPrevRate
        }
        else
        {
            adapter.lcNewRate = lcRate.toDoubleOrNull() ?: 0.0
        }


        if (adapter.lcNewRate!! > 0.00)
        {

            adapter.userList[position].npurrate =adapter.lcNewRate!!.toString()
            adapter.userList[position].nqty =lnPrevQty

            holder.Qty.setText(lnPrevQty.toString())

        }

    }
}
