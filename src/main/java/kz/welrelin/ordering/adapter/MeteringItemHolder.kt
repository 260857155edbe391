/*
 * Caches the views of one metering point card. MeteringPointsAdapter fills them with name,
 * building, status, apartment, subscriber, account number, update time, send info and server
 * result, and wires the card's click and long click.
 */
package kz.welrelin.ordering.adapter

import android.view.View
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import kz.welrelin.ordering.R

class MeteringItemHolder (view: View) : RecyclerView.ViewHolder(view) {
    val tvApartment = view.findViewById<TextView>(R.id.tv_apartment_number)
    val tvUpdatedAt = view.findViewById<TextView>(R.id.tv_updated_at)
    val tvAptNum = view.findViewById<TextView>(R.id.tv_apt_num)
    val tvAbonent = view.findViewById<TextView>(R.id.tv_abonent)
    /**
     * A CardView whose background the adapter colours by status, and then colours again when the
     * point has a local update.
     */
    val llMain = view.findViewById<CardView>(R.id.ll_main)
    val tvStatusName = view.findViewById<TextView>(R.id.tv_status_name)
    val tvBuildingName = view.findViewById<TextView>(R.id.tv_building_name)
    val tvLongTime = view.findViewById<TextView>(R.id.tv_long_time)
    val sendInfoMeter = view.findViewById<TextView>(R.id.sendInfoMeter)
    val tv_account_num = view.findViewById<TextView>(R.id.tv_account_num)
    val tv_server_result = view.findViewById<TextView>(R.id.serverResultMeter)
}
