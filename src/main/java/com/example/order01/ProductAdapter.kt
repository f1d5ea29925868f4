/*
 * Binds a list of Product entries to editable RecyclerView rows, each showing name, rate, pack
 * size, stock and a quantity field with add and less buttons and a Cs/Pcs unit toggle.
 * onCreateViewHolder stores the parent context, which onBindViewHolder then needs to open the
 * shared preferences that set the name text size. Each bind fills a row from its Product, detaches
 * the watchers from the previous bind and attaches fresh ones, so edits to the quantity field
 * write nqty and cuom straight back into userList. After a quantity parses, the row also registers
 * a watcher that reports later edits to the OnQtyClickListener.
 */
package com.example.order01

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * ShowPcsPerUnit, ShowRate and ShowStock are compared with "YES"; any other value, including a
 * different case, hides that text by colouring it white.
 */
class ProductAdapter(val userList: ArrayList<Product>,private val qtyclickListener: OnQtyClickListener ,val ShowPcsPerUnit:String,val ShowRate:String,
                     val ShowStock:String)
    : RecyclerView.Adapter<ProductAdapter.MyViewHolder>() {

    var mPreferences: SharedPreferences?=null
    var preferencesEditor: SharedPreferences.Editor? = null
    /**
     * Set by onCreateViewHolder and read by onBindViewHolder; binding before any holder is created
     * leaves it null, and the preferences lookup then throws.
     */
    var context: Context? = null
    /**
     * Unit label of whichever row was last clicked or edited; it is shared by all rows.
     */
    var lcUOM:String?=null
    var FinalTotal: Int = 0
    var isOnTextChanged = false
    var QtyArray = ArrayList<Double>()
    /**
     * Last quantity parsed by any row's watcher; 0.0 here tells afterTextChanged to store zero.
     */
    var lnTemp: Double? = 0.0
    var TotalQty: TextView? =null

    var lnPurRate: Double? = 0.0
    var lnPerUnit: Double? = 0.0
    var lnStock: Double? = 0.0
    /**
     * Stock in the row's current unit: cases when the unit is Cs, pieces otherwise.
     */
    var lcStock: Double? = 0.0
    var lcNewRate: Double? = 0.0
    var lcProductSize = ""
    /**
     * Name of the preferences file that holds ProductSize.
     */
    var sharedprofFile = "com.example.firebaserecyclerviewkotlin"

    var rootView: View? = null

    /**
     * NPerUnit and NStock keep the raw pieces-per-case and stock numbers as text, which the unit
     * toggle reads back.
     */
    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
         val Name: TextView = itemView.findViewById(R.id.tvName)
         val PerUnit: TextView = itemView.findViewById(R.id.tvPerUnit)
         val UOM: TextView = itemView.findViewById(R.id.tvUOM)
         var Qty: EditText = itemView.findViewById(R.id.edQty)
         var Add: Button = itemView.findViewById(R.id.btAdd)
         var Less: Button = itemView.findViewById(R.id.btLess)
         var Rate:TextView=itemView.findViewById(R.id.tvRsPerUnit)
         var Stock:TextView=itemView.findViewById(R.id.tvStock)
         val NPerUnit: TextView = itemView.findViewById(R.id.tvNPerUnit)
         var NStock:TextView=itemView.findViewById(R.id.tvNStock)
         // the watchers this row holds, taken off before it is bound again
         var rateWatcher: TextWatcher? = null
         var qtyWatcher: TextWatcher? = null
         var qtyClickWatcher: TextWatcher? = null

        /**
         * Replaces the click watcher on Qty so only one is attached; after every later text change
         * it passes the whole list and the holder's current adapterPosition, which may differ from
         * the bind-time position, to action.
         */
        fun initialize(name:ArrayList<Product>,action: OnQtyClickListener){

            Qty.removeTextChangedListener(qtyClickWatcher)
            Qty.addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
                override fun afterTextChanged(s: Editable?) {
                    action.onQtyClick(name,adapterPosition)
                }
            }.also { qtyClickWatcher = it })

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val itemView: View = inflater.inflate(R.layout.card_product, parent, false)
        context = parent.context
        // The cast requires the parent's context to be an Activity, or it throws.
        rootView =
            (context as Activity?)!!.window.decorView.findViewById(android.R.id.content)

        return MyViewHolder(
            itemView
        )
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        mPreferences = context?.getSharedPreferences(sharedprofFile, 0)
        preferencesEditor = mPreferences!!.edit()
        // ProductSize is the name's size in sp; 12 is used when it is unset, and a value that
        // isn't a number makes the toFloat call below throw.
        lcProductSize = mPreferences!!.getString("ProductSize", "12").toString()

        // Detaching all three watchers before the setText calls below keeps the bind itself from
        // writing into userList or notifying the listener for the row this holder showed before.
        holder.Rate.removeTextChangedListener(holder.rateWatcher)
        holder.Qty.removeTextChangedListener(holder.qtyWatcher)
        holder.Qty.removeTextChangedListener(holder.qtyClickWatcher)

        val currentitem: Product = userList[position]
        val lnEDQty: Double=currentitem.nqty.toString().toDouble()
        holder.Name.text = currentitem.cname
        holder.Stock.text = currentitem.cstock
        holder.Rate.text=currentitem.npurrate
        holder.PerUnit.text = currentitem.cperunit
        holder.UOM.text = currentitem.cuom
        holder.NStock.text = currentitem.nstock.toString()
        holder.NPerUnit.text = currentitem.nperunit.toString()

        holder.Name.setTextSize(TypedValue.COMPLEX_UNIT_SP, lcProductSize.toFloat())

        // A quantity of zero or less shows an empty field rather than 0.0.
        if(lnEDQty>0) {
            holder.Qty.setText(lnEDQty.toString())
        }
        else
        {
            holder.Qty.setText("")
        }

        var Qty = holder.Qty

        // The views keep their text and layout space; only the colour hides them.
        if (ShowPcsPerUnit !="YES") {
            holder.PerUnit.setTextColor(Color.WHITE)
        }
        if (ShowRate!="YES") {
            holder.Rate.setTextColor(Color.WHITE)
        }
        if (ShowStock!="YES") {
            holder.Stock.setTextColor(Color.WHITE)
        }

       // Stock is held in pieces; for cases it is divided by pieces per case, e.g. 30 pieces at 12
       // per case shows Cs. 2.5, while Pcs shows Pcs. 30. A stock of zero or less blanks the text.
       if(holder.UOM.text=="Cs")
        {
            lnPerUnit=holder.NPerUnit.text.toString().toDouble()
            lnStock=holder.NStock.text.toString().toDouble()
            lcStock=lnStock!!/lnPerUnit!!

            if(lcStock!!>0) {
                holder.Stock.text = "Cs. " + String.format("%.1f", lcStock)
            }
            else
            {
                holder.Stock.text = ""
            }
        }
        else
        {

            lcStock=holder.NStock.text.toString().toDouble()
            if(lcStock!!>0) {
                holder.Stock.text = "Pcs. " + String.format("%.0f", lcStock)
            }
            else
            {
                holder.Stock.text = ""
            }
        }

        // Toggles the row between Cs and Pcs and recomputes the stock text as the bind does; the
        // Product's cuom changes only on the next successful quantity parse.
        holder.UOM.setOnClickListener { view ->
            lcUOM=holder.UOM.text.toString()

             if(holder.UOM.text=="Cs")
               {
                   holder.UOM.text="Pcs"
                   lcStock=holder.NStock.text.toString().toDouble()

                   if(lcStock!!>0) {
                       holder.Stock.text = "Pcs. " + String.format("%.0f", lcStock)
                   }
                   else
                   {
                       holder.Stock.text = ""
                   }
                   lcUOM=holder.UOM.text.toString()

                   // Clearing the field fires the quantity watcher, whose failed parse of empty
                   // text sets this entry's nqty to 0.0.
                   Qty.setText( ""  )
               }
               else
               {
                   holder.UOM.text="Cs"

                   lnPerUnit=holder.NPerUnit.text.toString().toDouble()

                   lnStock=holder.NStock.text.toString().toDouble()
                   lcStock=lnStock!!/lnPerUnit!!

                   if(lcStock!!>0) {
                       holder.Stock.text = "Cs. " + String.format("%.1f", lcStock)
                   }
                   else
                   {
                       holder.Stock.text = ""
                   }
                   lcUOM=holder.UOM.text.toString()
                   Qty.setText( ""  )

               }
        }

        // Empty text becomes 0.0 first, so a blank field goes to 1.0, and 2.5 goes to 3.5; each
        // setText fires the quantity watcher, which stores the new value.
        holder.Add.setOnClickListener { view ->
            lcUOM=holder.UOM.text.toString()

            if(Qty.text.toString()=="") {
                Qty.setText("0.0")
            }
                 Qty.setText( (Qty.text.toString().toDouble()+1).toString()  )

        }
        holder.Less.setOnClickListener { view ->
            lcUOM=holder.UOM.text.toString()

            // Blank counts as 0.0, and anything below 1, e.g. 0.5, drops to 0.0 instead of going
            // negative; 2.5 becomes 1.5.
            if(Qty.text.toString()=="" || Qty.text.toString()=="0.0") {
                Qty.setText("0.0")
            }

                val Decrement = Qty.text.toString().toDouble()

            if(Decrement!=0.0 && !(Decrement<1) ) {
                Qty.setText( (Decrement-1).toString()  )
            }
            else
            {
                Qty.setText( "0.0" )
            }

        }

        // Kept on the holder so the next bind can detach it.
        holder.rateWatcher = ProductRateWatcher(holder, this, position).also { holder.Rate.addTextChangedListener(it) }

        // Every closure here captures the bind-time position, so edits write to that index of
        // userList.
        Qty.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                lcUOM=holder.UOM.text.toString()

                // The flag is set and cleared at once, so the block below runs on every change.
                isOnTextChanged =true

                if (isOnTextChanged){
                    isOnTextChanged = false

                    try
                    {

                        if(position<0){return}

                        var i=0;

                        // walk up to this row; only its entry takes the typed quantity
                        while (true) {
                            // Text that isn't a number, such as empty text, throws while parsing;
                            // break then leads to the loop below, which zeroes the entry.
                            try {
                                if (i++ != position) {
                                    continue
                                } else {
                                    // Typing 3 stores 3.0 in nqty and the current unit label in
                                    // cuom.
                                    lnTemp = s.toString().toDouble()

                                    userList[position].nqty = lnTemp

                                    userList[position].cuom = lcUOM.toString()

                                    // From the first successful parse on, the listener hears about
                                    // each later edit of this row.
                                    holder.initialize(userList, qtyclickListener)

                                    return
                                }
                            } catch (e: NumberFormatException) {
                                break
                            }
                        }

                        // Its only effect is to leave lnTemp at 0.0, with one log line per index
                        // from 0 to position.
                        for (i in 0..position) {
                            Log.d("Times Removed", ":" + i)
                            if(i==position){
                                lnTemp=0.000
                            }
                        }
                    }
                    catch ( e: NumberFormatException ) {
                        return;
                    }
                }

            }

            override fun afterTextChanged(s: Editable?) {
                // lnTemp was just set by this edit's onTextChanged, so zero here means the text
                // was empty, non-numeric or 0, and the entry's nqty becomes 0.0; non-zero values
                // were already stored.
                if(lnTemp==0.000)
                {
                    userList[position].nqty = lnTemp
                }
            }

        }.also { holder.qtyWatcher = it })


    }

    override fun getItemCount(): Int {
        return userList.size
    }

    /**
     * The id is the position itself, so it changes when rows are inserted or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Each position is its own view type, so RecyclerView reuses a holder only for the position it
     * was created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Called with the whole list and a row's adapter position by the watcher that initialize
     * attaches.
     */
    interface OnQtyClickListener {
        fun onQtyClick(name: ArrayList<Product>, position: Int)
    }


}
