/*
 * States a routes view renders: loaded routes with a lastUpdate string, loading, ErrorState,
 * NoSendData, or a server error whose message may be null.
 */
package kz.welrelin.ordering.state

import kz.welrelin.ordering.model.Routes

sealed class RoutesState {

    data class GotDataState(val routes: List<Routes>, val lastUpdate: String) : RoutesState()

    object LoadingState : RoutesState()

    object ErrorState : RoutesState()

    object NoSendData : RoutesState()

    data class ServerErrorState(val errorMsg: String?) : RoutesState()
}
