/*
 * Holds the loaded routes and the selected route, task, meter and meter-value ids in companion
 * state that every instance shares. Its index properties turn those ids into positions in the
 * nested lists.
 */
package kz.welrelin.ordering.utils

import android.content.Context
import com.yandex.mapkit.geometry.Point
import kz.welrelin.ordering.model.Routes

class Common(val ctx: Context) {
    /**
     * Call this before any index getter, because reading the lateinit memRoutes before it is set
     * throws.
     */
    fun setRoutesToMemory(): Int {
        memRoutes = PreferenceHelper.getRoutesFromPreference(ctx)
        return 0
    }

    val routeIndex get() = memRoutes.indexOfFirst { it.id == routeId}

    /**
     * first throws when routeId matches no route, while indexOfFirst returns -1 for an unknown
     * taskId.
     */
    val taskIndex get() = memRoutes.first { it.id == routeId }.task_set.indexOfFirst { it.id == taskId }

    val meterValueIndex get() = memRoutes.first { it.id == routeId }
                                .task_set.first { it.id == taskId }
                                .meteringvalue_set.indexOfFirst { it.id == meterValueId }

    val meterIndex get() = memRoutes.first { it.id == routeId }
            .task_set.first { it.id == taskId }
            .building.meteringpoint_set.indexOfFirst { it.id == meterId }

    fun getMeterValueIndexById(id: Int) = memRoutes.first { it.id == routeId }
            .task_set.first { it.id == taskId }
            .meteringvalue_set.indexOfFirst { it.id == id }
    companion object {
        lateinit var memRoutes: MutableList<Routes>                 // маршруты в памяти
        lateinit var curPoint: Point               // текущее положение GPS

        var routeId: Int = -1
        var taskId: Int = -1
        var meterId: Int = -1
        var meterValueId: Int = -1
    }

}
