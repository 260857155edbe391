/*
 * Caches the four text views of one additional metering value row, looked up once per inflated
 * view so that AdditionalMeteringValueAdapter only sets their text when binding.
 */
package kz.welrelin.ordering.adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kz.welrelin.ordering.R

class AdditionalMeteringItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    val tvPreviousValue= view.findViewById<TextView>(R.id.tv_previous_value)
    val tvPeriod = view.findViewById<TextView>(R.id.tv_period_additional)
    val tvStartDate = view.findViewById<TextView>(R.id.tv_start_date)
    val tvFinishDate = view.findViewById<TextView>(R.id.tv_finish_date)
}
