package kz.welrelin.ordering.network.models

import java.io.Serializable

/**
 * Body of the route and task status updates.
 */
data class Status(
    var status: Int
) : Serializable
