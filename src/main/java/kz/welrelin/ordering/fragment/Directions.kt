/*
 * Wraps each navigation action id from the generated R class in an ActionOnlyNavDirections, so a
 * fragment can navigate with a NavDirections that carries no arguments. Each holder class has a
 * private constructor and exposes its factories only through its companion object, so callers
 * never create an instance. Every call builds a new directions object.
 */
package kz.welrelin.ordering.fragment

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import kz.welrelin.ordering.R

// The navigation graph's actions, one class per origin, as safe-args names them.

class RoutesFragmentDirections private constructor() {
    companion object {
        fun actionRoutesFragmentToHousesFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_routesFragment_to_housesFragment)
    }
}

/**
 * The holder is named after an origin screen, but each factory only carries its action id, so
 * navigation succeeds only from a destination where that action is declared in the graph.
 */
class TasksFragmentDirections private constructor() {
    companion object {
        fun actionHousesFragmentToMapDialogFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_housesFragment_to_mapDialogFragment)

        fun actionTasksFragmentToMeteringPointsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_tasksFragment_to_meteringPointsFragment)
    }
}

class MeteringPointsFragmentDirections private constructor() {
    companion object {
        fun actionMPointsFragmentToMetersFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_mPointsFragment_to_metersFragment)
    }
}

class MeterFragmentDirections private constructor() {
    companion object {
        fun actionMetersFragmentToCamera(): NavDirections =
            ActionOnlyNavDirections(R.id.action_metersFragment_to_camera)
    }
}
