/*
 * Mosby task screen contract: draws TaskState and emits the Routes value whose route should end.
 */
package kz.welrelin.ordering.view

import com.hannesdorfmann.mosby3.mvp.MvpView

import io.reactivex.Observable

import kz.welrelin.ordering.model.Routes
import kz.welrelin.ordering.state.TaskState

interface TaskView : MvpView{
    fun render(state: TaskState)
    fun endRouteIntent(): Observable<Routes>

}
