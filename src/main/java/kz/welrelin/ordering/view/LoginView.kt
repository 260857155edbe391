/*
 * Mosby login screen contract: draws LoginState and emits each submitted LoginData through an
 * Observable.
 */
package kz.welrelin.ordering.view

import com.hannesdorfmann.mosby3.mvp.MvpView

import io.reactivex.Observable

import kz.welrelin.ordering.model.LoginData
import kz.welrelin.ordering.state.LoginState

interface LoginView: MvpView {
    fun render(state: LoginState)
    fun authIntent(): Observable<LoginData>
}
