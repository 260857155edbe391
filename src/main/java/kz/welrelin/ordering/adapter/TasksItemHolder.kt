/*
 * Looks up the five row views by id once, when the holder is created, so each later bind in
 * TasksAdapter reuses them instead of searching the layout again.
 */
package kz.welrelin.ordering.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kz.welrelin.ordering.R

class TasksItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    val tvStreet = view.findViewById<TextView>(R.id.tvStreet)
    val tvTasks = view.findViewById<TextView>(R.id.tvTasks)
    val ivHouse = view.findViewById<ImageView>(R.id.iv_house_icon)
    val tvDetails = view.findViewById<TextView>(R.id.tvDetails)
    val sendInfoTask = view.findViewById<TextView>(R.id.sendInfoTask)
}
