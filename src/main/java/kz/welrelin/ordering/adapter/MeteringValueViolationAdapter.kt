/*
 * Shows a list of metering-value violations, one row per item, each displaying only its
 * violation_name and using MeteringValueViolationItemHolder rows inflated from
 * meteringvalueviolation_item. The list is set through addItems, which replaces it with a copy of
 * the given list and then redraws every row.
 */
package kz.welrelin.ordering.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kz.welrelin.ordering.R
import kz.welrelin.ordering.model.MeteringValueViolation

class MeteringValueViolationAdapter(val ctx: Context) : RecyclerView.Adapter<MeteringValueViolationItemHolder>(){

    var items : MutableList<MeteringValueViolation> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeteringValueViolationItemHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.meteringvalueviolation_item, parent, false)
        return MeteringValueViolationItemHolder(v)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: MeteringValueViolationItemHolder, position: Int) {
        holder.tvViolationName.text = items[position].violation_name
    }

    fun addItems(itemsToAdd: List<MeteringValueViolation>) {
        this.items = itemsToAdd.toMutableList();
        notifyDataSetChanged()
    }
}
