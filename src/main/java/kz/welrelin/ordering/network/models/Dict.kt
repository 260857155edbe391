/*
 * Holds one lookup entry, an id and name pair, from the dictionary endpoints.
 */
package kz.welrelin.ordering.network.models

import java.io.Serializable

data class Dict(
    var id: Int,
    var name: String
) : Serializable
