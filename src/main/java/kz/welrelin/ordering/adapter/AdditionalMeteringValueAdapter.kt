/*
 * Shows a list of additional metering values as rows of period, previous value, start date and end
 * date. addItems swaps in a new list and redraws every row, and each bind reads its row's item by
 * position.
 */
package kz.welrelin.ordering.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import kz.welrelin.ordering.R
import kz.welrelin.ordering.model.AdditionalMeteringValue

class AdditionalMeteringValueAdapter(
    val ctx: Context
): RecyclerView.Adapter<AdditionalMeteringItemHolder>() {

    /**
     * Empty until addItems runs, so the list starts with no rows.
     */
    var items: List<AdditionalMeteringValue> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdditionalMeteringItemHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.additionalmeteringvalue_item, parent, false)
        return AdditionalMeteringItemHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: AdditionalMeteringItemHolder, position: Int) {
        holder.tvPeriod.text = items[position].period_name
        holder.tvPreviousValue.text = items[position].previous_value
        holder.tvStartDate.text = items[position].start_date
        holder.tvFinishDate.text = items[position].end_date
    }

    /**
     * Replaces the list rather than appending to it. The stored list is a new copy, so later edits
     * to the caller's list do not show here.
     */
    fun addItems(itemsToAdd: List<AdditionalMeteringValue>) {
        this.items = itemsToAdd.toMutableList()
        notifyDataSetChanged()
    }
}
