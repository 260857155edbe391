/*
 * Immutable, serializable owner record whose fields are all read-only and non-null.
 */
package kz.welrelin.ordering.model

import java.io.Serializable

data class Owner(
    val name: String,
    val type: String,
    val phone: String,
    val account: String,
    val manager_comment: String
) : Serializable
