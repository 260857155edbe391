/*
 * Shows tasks in a RecyclerView. addItems replaces the backing list and redraws everything, and
 * onBindViewHolder fills a row from one Task, using the top-level helpers to count its metering
 * values. Tapping a row stores the task id in Common, then navigates to the metering points
 * screen.
 */
package kz.welrelin.ordering.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import kz.welrelin.ordering.R
import kz.welrelin.ordering.fragment.TasksFragmentDirections
import kz.welrelin.ordering.model.MeteringValue
import kz.welrelin.ordering.model.Task
import kz.welrelin.ordering.utils.Common

class TasksAdapter(val ctx: Context): RecyclerView.Adapter<TasksItemHolder>() {

    private var items: List<Task> = ArrayList()
    /**
     * Labels indexed by task_type minus one, so task_type must lie in 1..10.
     */
    private val taskTypes = arrayListOf("Снятие показаний", "Установка пломбы", "Снятие пломбы", "Замена ПУ",
        "Проверка по заявке потребителя", "Проверка по заявке организации", "Проверка прибора учета", "Протокол ошибок",
        "Нулевые показания", "Расчетные показания")
    private val colors = arrayListOf(R.color.softGreenBar, R.color.orangeDark, R.color.greyBack)
    /**
     * Icons indexed by status minus one, so status must lie in 1..3 or the lookup throws.
     */
    private val drawables = arrayListOf(R.drawable.ic_house, R.drawable.ic_house_selected, R.drawable.ic_house_finished)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TasksItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.houses_item, parent, false)
        return TasksItemHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: TasksItemHolder, position: Int) {
        holder.tvStreet.text = items[position].building.name
        holder.tvTasks.text = taskTypes[items[position].task_type - 1]
        holder.ivHouse.setImageResource(drawables[items[position].status - 1])
        // This appends progress to the label set above. For meter statuses 1, 2, 4, 3, countDone
        // gives 2, so the label ends with 2/4.
        holder.tvTasks.text = holder.tvTasks.text.toString() +
                ". Обработано ПУ: ${countDone(items[position].meteringvalue_set)}/${items[position].meteringvalue_set.size}"
        holder.tvDetails.text = countDoneDetail(items[position].meteringvalue_set)
        holder.sendInfoTask.text = items[position].send_info

        holder.itemView.setOnClickListener {
            Common.taskId = items[position].id
            // ctx must be a FragmentActivity that hosts nav_host_fragment, or the cast or lookup
            // fails.
            Navigation.findNavController((ctx as FragmentActivity).findViewById(R.id.nav_host_fragment))
                .navigate(TasksFragmentDirections.actionTasksFragmentToMeteringPointsFragment())
        }
    }

    fun addItems(itemsToAdd: List<Task>) {
        // Copies the list, so the caller's later edits don't reach the adapter.
        this.items = itemsToAdd.toMutableList()
        notifyDataSetChanged()
    }

}

/**
 * Counts statuses 2 and 4 together; every other status is left out.
 */
fun countDone(meters: List<MeteringValue>): Int = meters.count { it.status == 4 || it.status == 2 }

/**
 * Gives one count per status 1 to 4, so meters with other statuses make the counts sum to less
 * than the list size.
 */
fun countDoneDetail(meters: List<MeteringValue>): String{
    return " Открыто: ${meters.count { it.status == 1 }}\n" +
            " Требуется проверка: ${meters.count { it.status == 2 }}\n" +
            " Забраковано: ${meters.count { it.status == 3 }}\n" +
            " Завершено: ${meters.count { it.status == 4 }}\n"
}
