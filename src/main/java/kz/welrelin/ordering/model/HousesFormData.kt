/*
 * Immutable, serializable value pairing a route name with its list of tasks.
 */
package kz.welrelin.ordering.model

import java.io.Serializable

data class HousesFormData (
    val routeName: String,
    val tasks: List<Task>
): Serializable
