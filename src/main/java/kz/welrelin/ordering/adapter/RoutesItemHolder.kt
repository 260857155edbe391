/*
 * Holds the views of one route_item row, looked up once when the holder is created, so
 * RoutesAdapter can fill them on each bind.
 */
package kz.welrelin.ordering.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kz.welrelin.ordering.R

class RoutesItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    val tvRouteId: TextView = view.findViewById(R.id.tvRouteId)
    val tvData: TextView = view.findViewById(R.id.tvData)
    val tvStatus: TextView = view.findViewById(R.id.tvStatus)
    /**
     * lvRoute is the row container that receives the tap listener.
     */
    val lvRoute: LinearLayout = view.findViewById(R.id.lvRoute)
    val tvInfo: TextView = view.findViewById(R.id.tvInfo)
    val tvLastUpdate: TextView = view.findViewById(R.id.tvLastUpdate)
    val sendInfoRoute: TextView = view.findViewById(R.id.sendInfoRoute)
}
