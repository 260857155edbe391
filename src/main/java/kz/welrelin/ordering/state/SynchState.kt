/*
 * Sealed states for two sync jobs, routes and dictionaries: each is loading, failed, or done with
 * a lastUpdate string.
 */
package kz.welrelin.ordering.state

sealed class SynchState {
    data class GotRouteDataState(val lastUpdate: String) : SynchState()
    object LoadingRouteState : SynchState()
    object ErrorRouteState : SynchState()

    data class GotDictDataState(val lastUpdate: String) : SynchState()
    object LoadingDictState : SynchState()
    object ErrorDictState : SynchState()

}
