@file:JvmName("TasksAdapterKt")

package kz.welrelin.ordering.adapter

import kz.welrelin.ordering.model.MeteringValue

/**
 * Statuses 2 and 4 both count as processed. For example, statuses [1, 2, 4, 4] give 3.
 */
fun countDone(meters: List<MeteringValue>): Int = meters.count { it.status == 4 || it.status == 2 }

/**
 * Statuses outside 1..4 appear on none of the four lines.
 */
fun countDoneDetail(meters: List<MeteringValue>): String{
    return " Открыто: ${meters.count { it.status == 1 }}\n" +
            " Требуется проверка: ${meters.count { it.status == 2 }}\n" +
            " Забраковано: ${meters.count { it.status == 3 }}\n" +
            " Завершено: ${meters.count { it.status == 4 }}\n"
}
