/*
 * Mosby view contract that draws SynchState and exposes two Observable<Any> intents, one for dict
 * data, one for route data.
 */
package kz.welrelin.ordering.view

import com.hannesdorfmann.mosby3.mvp.MvpView

import io.reactivex.Observable

import kz.welrelin.ordering.state.SynchState

interface SynchView: MvpView {
    fun render(synchState: SynchState)
    fun getDictDataIntent(): Observable<Any>
    fun getRouteDataIntent(): Observable<Any>
}
