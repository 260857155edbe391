/*
 * Holds the outcome for one metering value: a success flag, an optional error and a value.
 */
package kz.welrelin.ordering.network.models

import java.io.Serializable

data class ResultTask(
    var meteringvalue_id: Int,
    var meteringpoint_id: Int,
    var result: Boolean,
    var error: String?,
    var value: String?
) : Serializable
