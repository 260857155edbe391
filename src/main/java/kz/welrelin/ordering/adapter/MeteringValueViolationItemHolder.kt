/*
 * Holds the violation-name TextView of one meteringvalueviolation_item row, looked up once at
 * creation.
 */
package kz.welrelin.ordering.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kz.welrelin.ordering.R

class MeteringValueViolationItemHolder (view: View) : RecyclerView.ViewHolder(view){
    val tvViolationName: TextView = view.findViewById(R.id.tv_violation_name)
}
