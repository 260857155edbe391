/*
 * Lists routes with their id, planned date, info with completion percentages, last update, status
 * and send info, and opens a route's houses screen when a row is tapped. addItems replaces the
 * list. countDoneDetail reads the routes cached in Common.memRoutes at the same position, so that
 * cache must hold the routes in the adapter's order. Tapping a row records the route id in Common,
 * calls setRoutesToMemory and then navigates. This needs ctx to be a FragmentActivity that hosts
 * nav_host_fragment.
 */
package kz.welrelin.ordering.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import kz.welrelin.ordering.R
import kz.welrelin.ordering.fragment.RoutesFragmentDirections
import kz.welrelin.ordering.model.Routes
import kz.welrelin.ordering.utils.Common

class RoutesAdapter(val ctx: Context) : RecyclerView.Adapter<RoutesItemHolder>() {
    private var items = mutableListOf<Routes>()
    private var allItems = mutableListOf<Routes>()
    private val statuses = arrayListOf("Новый", "Отменен","В работе", "На проверке", "Завершен" )
    private val colors = arrayListOf(
        R.color.orangeDark,
        R.color.greyLight,
        R.color.softGreenBar,
        R.color.greyBack,
        R.color.greyLight
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoutesItemHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.route_item, parent, false)
        return RoutesItemHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    override fun onBindViewHolder(holder: RoutesItemHolder, position: Int) {

        //прорисовка
        holder.tvRouteId.text = "Маршрут  #${items[position].id}"
        // plan_date must be in yyyy-MM-dd form, or parse throws ParseException. It is then shown
        // as the day, the full month name in the default locale, and the year.
        val oldDate = SimpleDateFormat("yyyy-MM-dd").parse(items[position].plan_date)

        val newFormatDate = SimpleDateFormat("dd MMMM yyyy")    //Задание описания даты
        holder.tvData.text = "Плановая дата: ${newFormatDate.format(oldDate!!)}" //задание переменной даты

        holder.tvInfo.text =
            (items[position].info + "\n" + countDoneDetail(position)) //задание переменной информация
        holder.tvLastUpdate.text = "Обновлен: ${items[position].last_update}"
        // The list is indexed by status minus one: status 1 gives Новый and status 5 gives
        // Завершен. A status outside 1 to 5 throws IndexOutOfBoundsException.
        holder.tvStatus.text = statuses[items[position].status.minus(1)]  //Задание переменной статус
        holder.sendInfoRoute.text = items[position].send_info   //задание переменной последняя актуализация
        //Click
        holder.lvRoute.setOnClickListener {
            val navController =
                Navigation.findNavController((ctx as FragmentActivity).findViewById(R.id.nav_host_fragment))
            Common.routeId = items[position].id
            Common(ctx).setRoutesToMemory()
            val action = RoutesFragmentDirections.actionRoutesFragmentToHousesFragment()
            navController.navigate(action)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun addItems(itemsToAdd: List<Routes>) {
        this.items = itemsToAdd.toMutableList()  //передает на адаптер список маршрутов
        // allItems keeps its own copy, so later changes to items do not alter it.
        this.allItems = this.items.toMutableList()
        notifyDataSetChanged()  //событийный сброс адапетера
    }
}

// Percentages of done, not done and to-be-checked metering values of the route in memory
fun countDoneDetail(position: Int): String {
    val routes = Common.memRoutes[position]
    var done = 0
    var notDone = 0
    var needCheck = 0
    var total = 0
    for (taskIndex in 0 until routes.task_set.size) {
        for (valueIndex in 0 until routes.task_set[taskIndex].meteringvalue_set.size) {
            total++
            val value = routes.task_set[taskIndex].meteringvalue_set[valueIndex]
            // A value with status 2 or 4 counts as done while typical_situation still holds the
            // placeholder text, and as needing a check once another situation has been chosen. Any
            // other status counts as not done.
            if (value.status in setOf(2, 4)) {
                if (value.typical_situation != "выберите типичную ситуацию") {
                    needCheck++
                } else {
                    done++
                }
            } else {
                notDone++
            }
        }
    }
    // A route with no metering values returns a message instead, which avoids dividing by zero.
    if (total > 0) {
        // For example, four values with one done, one needing a check and two not done give 25.00,
        // 25.00 and 50.00. String.format uses the default locale, so the decimal separator may be
        // a comma.
        val donePercent = String.format("%.2f", done * 100.0 / total)
        val notDonePercent = String.format("%.2f", notDone * 100.0 / total)
        val needCheckPercent = String.format("%.2f", needCheck * 100.0 / total)
        return "\nВыполнено %: " + donePercent +
                "\n Требуется проверка %: " + needCheckPercent +
                "\n Не выполнено %: " + notDonePercent + "\n"
    }
    return " Нет точек учета"
}
