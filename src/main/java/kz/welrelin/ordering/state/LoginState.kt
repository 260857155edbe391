/*
 * Login outcomes: either logged in, or an error with text.
 */
package kz.welrelin.ordering.state

sealed class LoginState {

    object LoggedIn : LoginState()

    data class ErrorState(val text: String) : LoginState()
}
