/*
 * Keeps one photo row's tvPhoto TextView, looked up once when the holder is created.
 */
package kz.welrelin.ordering.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kz.welrelin.ordering.R

class PhotoItemHolder (view: View) : RecyclerView.ViewHolder(view){
    var photo_url: TextView = view.findViewById(R.id.tvPhoto)
}
