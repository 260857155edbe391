/*
 * Holds the token field that is decoded from the auth call's reply.
 */
package kz.welrelin.ordering.network.models

import java.io.Serializable

data class AuthResponse(
    var token: String = ""
) : Serializable
