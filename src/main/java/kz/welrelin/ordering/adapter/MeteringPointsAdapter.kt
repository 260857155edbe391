/*
 * Lists metering points as cards whose background colour comes from the status. A tap passes the
 * point's id to onClick. A long press asks for confirmation and then deletes the point both from
 * the route stored in preferences and from this list. addItems replaces the whole list and clear
 * empties it. Common.routeId and Common.taskId must name the open route and task for the stored
 * copy to change.
 */
package kz.welrelin.ordering.adapter

import android.app.AlertDialog
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import kz.welrelin.ordering.R
import kz.welrelin.ordering.model.MeteringPoint
import kz.welrelin.ordering.utils.Common
import kz.welrelin.ordering.utils.PreferenceHelper

class MeteringPointsAdapter(
    val ctx: Context
): RecyclerView.Adapter<MeteringItemHolder>() {

    val strings: MutableList<String> = mutableListOf()
    /**
     * Mutable because deletion removes entries in place, while addItems swaps the whole list.
     */
    var items: MutableList<MeteringPoint> = mutableListOf()

    fun clear(){
        items.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeteringItemHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.meteringpoint_item, parent, false)
        return MeteringItemHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MeteringItemHolder, position: Int) {
        holder.tvApartment.setText(items[position].name)
        // Only the value 1 shows the long-time label. Any other value hides it, which also resets
        // a recycled card.
        if (items[position].is_long_time == 1)
            holder.tvLongTime.visibility = View.VISIBLE
        else
            holder.tvLongTime.visibility = View.GONE
        holder.tvBuildingName.text = "Здание: ${items[position].building_name}"
        holder.tvStatusName.text = "Статус: ${items[position].status_name}"

        Log.d("items"+position+"::",items[position].toString())
        // A null or empty apartment number hides the label instead of showing an empty one.
        if (items[position].apt_number.isNullOrEmpty()){
            holder.tvAptNum.visibility = View.GONE
        } else {
            holder.tvAptNum.visibility = View.VISIBLE
            holder.tvAptNum.text = "Квартира: ${items[position].apt_number}"
        }
        holder.tvAbonent.text = "Абонент: ${items[position].contract.name}"
        holder.tv_account_num.text = "№ЛС: ${items[position].contract.code}"
        holder.tvUpdatedAt.text = items[position].updatedLocal ?: "Изменено: нет"
        holder.sendInfoMeter.text = "Инфо: " + items[position].send_info
        // Three states: null clears the text, and true and false each set their own message.
        if (items[position].server_result != null){
            if (items[position].server_result == true){
                holder.tv_server_result.text = "Успешно отправлен на сервер"
            }
            if (items[position].server_result == false){
                holder.tv_server_result.text = "Ошибка при отправке на сервер"
            }
        } else holder.tv_server_result.text = ""
        holder.itemView.setOnClickListener {
            // The bound position goes stale once items are removed, so read the current one
            val clickedPosition = holder.adapterPosition
            if (clickedPosition != RecyclerView.NO_POSITION) {
                onClick(items[clickedPosition].id)
            }
        }
        holder.itemView.setOnLongClickListener {
            // The position is read when the long press happens and used again when the dialog is
            // confirmed.
            val adapterPosition = holder.adapterPosition
            val builder = AlertDialog.Builder(ctx)
            builder.apply {
                setTitle("Подтверждение удаления")
                setMessage("Вы действительно хотите удалить эту запись?")
                setPositiveButton("Да") { _, _ ->
                    var point_object: MutableList<MeteringPoint>
                    var m_point_id_list: MutableList<Int>
                    var cnt = 0
                    val checkList = PreferenceHelper.getRoutesFromPreference(ctx)
                    // Drop the point and its values from the route and task on screen
                    for (routes in checkList){
                        for (task in routes.task_set){
                            if (cnt == 0 && routes.id == Common.routeId && task.id == Common.taskId) {
                                point_object = task.building.meteringpoint_set.toMutableList()
                                // Holds the clicked id once for each stored point with that id.
                                // For example, clicked id 12 with one stored point 12 gives [12],
                                // and an empty list means the point is not in storage.
                                m_point_id_list =
                                    point_object.filter { it.id == items[adapterPosition].id }
                                        .map { it.id }.toMutableList()

                                if (m_point_id_list.isNotEmpty()) {

                                    point_object.removeIf { m_point_id_list.contains(it.id) }
                                    task.building.meteringpoint_set = point_object

                                    var metervalue_object =
                                        task.meteringvalue_set.toMutableList()
                                    // Values are matched through metering_point, so every value
                                    // belonging to the removed point goes with it.
                                    metervalue_object.removeIf {m_point_id_list.contains(it.metering_point)}
                                    task.meteringvalue_set = metervalue_object

                                    // Saves the changed route through PreferenceHelper after both
                                    // sets have been trimmed.
                                    PreferenceHelper.changeRoutePreference(routes, ctx)
                                    cnt = 1
                                }
                            }
                        }
                    }

                    // The row is removed from the list even when no stored copy was found.
                    items.removeAt(adapterPosition)
                    notifyItemRemoved(adapterPosition)
                    Toast.makeText(ctx, "Запись удалена", Toast.LENGTH_SHORT).show()
                }
                setNegativeButton("Нет", null)
            }
            builder.create().show()
            true
        }
        // Statuses 1 to 4 each pick a colour, and any other status sets none.
        when (items[position].status_id){
            1 -> {holder.llMain.setBackgroundColor(ctx.getColor(R.color.white))}
            2 -> {holder.llMain.setBackgroundColor(ctx.getColor(R.color.yellow))}
            3 -> {holder.llMain.setBackgroundColor(ctx.getColor(R.color.redLight))}
            4 -> {holder.llMain.setBackgroundColor(ctx.getColor(R.color.green))}
        }
        // Runs after the status colour, so a locally updated point always shows softWhite whatever
        // its status.
        if (items[position].updatedLocal != null){
            holder.llMain.setBackgroundColor(ctx.getColor(R.color.softWhite))
        }
    }

    fun addItems(itemsToAdd: List<MeteringPoint>) {
        this.items = itemsToAdd.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Does nothing until it is replaced. The tap listener passes it the tapped point's id.
     */
    var onClick = { id: Int -> }
}
