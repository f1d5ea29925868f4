/*
 * Shows Temp rows with an editable quantity and keeps each row's nqty in step with what is typed.
 * Each bind takes off the last watcher, fills the texts, then attaches a watcher that parses the
 * text into QtyArray at the row's position and copies it into tempList. The Add button normalizes
 * the text and, through initialize, adds a watcher that reports later changes to
 * OnQtyClickListener with the whole list.
 */
package com.example.order01

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class TempAdapter(private val tempList: ArrayList<Temp>,private val qtyclickListener:OnQtyClickListener) : RecyclerView.Adapter<TempAdapter.MyTempViewHolder>() {
    class MyTempViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val Name: TextView = itemView.findViewById(R.id.tvName)
        val UOM: TextView = itemView.findViewById(R.id.tvUOM)
        var Qty: EditText = itemView.findViewById(R.id.edQty)
        var Add: Button = itemView.findViewById(R.id.btAdd)
        // the watcher the last bind put on Qty, taken off before the row is bound again
        var qtyWatcher: TextWatcher? = null
        fun initialize(
            name: ArrayList<Temp>,
            action: OnQtyClickListener,
        ) {
            // This watcher is not stored in qtyWatcher, so onBindViewHolder never removes it, and
            // it reports every later change with the holder's position at that moment.
            Qty.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence?,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence?,
                    i: Int,
                    i1: Int,
                    i2: Int
                ) {
                }

                override fun afterTextChanged(editable: Editable?) {
                    action.onQtyClick(name, adapterPosition)
                }

            })
        }
    }
    interface OnQtyClickListener {
        fun onQtyClick(name: ArrayList<Temp>, position: Int)
    }
    /**
     * Set and cleared within one onTextChanged call, so the guarded block there always runs.
     */
    var isOnTextChanged = false
    /**
     * Parsed quantities indexed by adapter position; only the text watcher writes into it.
     */
    var QtyArray = ArrayList<Double>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyTempViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.card_temp, parent, false)
        return MyTempViewHolder(itemView)
    }
    override fun onBindViewHolder(holder: MyTempViewHolder, @SuppressLint("RecyclerView") position: Int) {
        // Done before setText, which would otherwise run the previous bind's watcher and write
        // this text into the position it was bound to.
        holder.Qty.removeTextChangedListener(holder.qtyWatcher)
        val currentitem = tempList[position]
        holder.Name.text = currentitem.cname
        holder.UOM.text = currentitem.cuom
        // A null nqty shows as the text "null"; the new watcher is attached only after this, so
        // the bind itself writes nothing back.
        holder.Qty.setText(currentitem.nqty.toString())
        val Qty = holder.Qty
        // Empty text becomes "0.0"; initialize then adds the reporting watcher, so the setText
        // that turns e.g. "5" into "5.0" fires it for this row.
        holder.Add.setOnClickListener(){
            if(Qty.text.toString()==""){
                Qty.setText("0.0")
            }

            holder.initialize(tempList, qtyclickListener)
            val lnRecQty = (Qty.text.toString().toDouble())
            Qty.setText(lnRecQty.toString())

        }
        Qty.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            isOnTextChanged = true
            if(isOnTextChanged){
                isOnTextChanged = false
                try{
                    if (position>=0) {
                        // Pads QtyArray up to this position, then stores the parsed quantity there
                        var i = 0
                            // Each call appends position + 1 zeros: for position 2 and an empty
                            // QtyArray, i = 0, 1, 2 add three entries, so "5" leaves [0.0, 0.0,
                            // 5.0] and tempList[2].nqty 5.0.
                            while (true){
                                if (i!=position){
                                    QtyArray.add(0.0)
                                }else{
                                    QtyArray.add(0.0)
                                    QtyArray.set(position,p0.toString().toDouble())
                                    // The two checks together copy the parsed value into nqty
                                    // whether it is zero or not.
                                    if (QtyArray[position]!=0.0) {
                                        tempList[position].nqty = (QtyArray[position])
                                    }
                                    if(QtyArray[position]==0.0){
                                        tempList[position].nqty = 0.0
                                    }
                                }
                                val c = i
                                i+=1
                                if(c==position){
                                    break
                                }

                            }
                    }
                }catch (e:NumberFormatException){
                    for(i in 0..position){
                        Log.d("Times Removed", ":" + i)
                        if(i==position){
                            QtyArray.set(position,0.0)
                        }
                    }

                }

            }
        }
            override fun afterTextChanged(p0: Editable?) {
                when {
                    // After a parse failure QtyArray[position] is 0.0, so clearing the field also
                    // sets nqty to 0.0.
                    QtyArray[position] == 0.0 -> {
                        tempList[position].nqty = QtyArray[position]
                    }

                }

            }

        }.also { holder.qtyWatcher = it })
    }
    override fun getItemCount(): Int {
                return tempList.size
    }
    override fun getItemId(position: Int): Long {
         return position.toLong()
    }
    override fun getItemViewType(position: Int): Int {
         return position
    }
}
