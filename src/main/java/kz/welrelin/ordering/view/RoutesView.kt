/*
 * Mosby routes screen contract: draws RoutesState and exposes a Boolean Observable for data
 * requests.
 */
package kz.welrelin.ordering.view

import com.hannesdorfmann.mosby3.mvp.MvpView

import io.reactivex.Observable

import kz.welrelin.ordering.state.RoutesState

interface RoutesView: MvpView {
    fun render(routesState: RoutesState)
    fun getDataIntent(): Observable<Boolean>

}
