/*
 * Handles login intents by emitting LoggedIn or ErrorState. A saved-session flag skips the
 * network, and otherwise the entered credentials are sent to the auth API with a blocking call. On
 * success the returned token and the user name are stored before LoggedIn is emitted.
 */
package kz.welrelin.ordering.presenter

import android.content.Context

import com.hannesdorfmann.mosby3.mvi.MviBasePresenter

import io.reactivex.Observable

import kz.welrelin.ordering.App
import kz.welrelin.ordering.model.LoginData
import kz.welrelin.ordering.network.models.User
import kz.welrelin.ordering.state.LoginState
import kz.welrelin.ordering.utils.PreferenceHelper
import kz.welrelin.ordering.view.LoginView

class LoginPresenter(val ctx :Context) : MviBasePresenter<LoginView, LoginState>(){
    override fun bindIntents() {
        // Each authIntent emission starts its own independent attempt through flatMap.
        val s = intent(LoginView::authIntent).flatMap { loginData ->
            authListener(loginData)
        }
        subscribeViewState(s, LoginView::render)
    }

    private fun authListener(loginData: LoginData) : Observable<LoginState>{
        return Observable.create<LoginState> { emitter ->
            Thread{
                try {
                    // A saved flag makes the presenter report LoggedIn without contacting the
                    // server or looking at the entered credentials.
                    if(PreferenceHelper.getIsSaved(ctx) ==true) {
                        emitter.onNext(LoginState.LoggedIn)
                    } else{
                        // With an empty user name nothing is emitted, so the view receives no
                        // state for that attempt.
                        if(loginData.userName != ""){
                            val req = App.api.api.auth(User(loginData.userName,loginData.pass)).execute()
                            // Success requires both HTTP 200 and a non-null body. Any other code,
                            // or an empty body, produces an ErrorState with an empty message.
                            if(req.code() == 200 && req.body() != null) {
                                PreferenceHelper.saveToken(req.body()!!.token,ctx)
                                PreferenceHelper.saveUser(loginData.userName,ctx)
                                emitter.onNext(LoginState.LoggedIn)
                            } else {
                                emitter.onNext(LoginState.ErrorState(""))
                            }
                        }

                    }
                }catch (ex : Exception){
                    // Any exception, whether from the network call or from storing preferences, is
                    // reported with this one fixed message.
                    emitter.onNext(LoginState.ErrorState("Условная ошибка"))
                }
            }.start()
        }
    }
}
