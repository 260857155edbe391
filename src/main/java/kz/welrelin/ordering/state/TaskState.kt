/*
 * Sealed task states: a timer value started by button, plus end-route loading and result states.
 */
package kz.welrelin.ordering.state

sealed class TaskState {

    data class StartTimerByButtonState(val timer: Long) : TaskState()

    data class LoadingEndRouteState(val route_num: String?) : TaskState()
    data class EndRouteState(val isSuccess: Int, val errorMsg: String?) : TaskState()

}
