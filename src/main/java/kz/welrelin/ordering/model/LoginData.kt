/*
 * Immutable, serializable holder for the user name and password entered together.
 */
package kz.welrelin.ordering.model

import java.io.Serializable

data class LoginData(
    val userName: String,
    val pass: String
): Serializable
