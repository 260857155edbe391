package kz.welrelin.ordering.network.models

import java.io.Serializable

/**
 * Body of the token/ request.
 */
data class User(
    var username: String,
    var password: String
) : Serializable
