/*
 * Holds a period's average, previous and twice-previous values, all kept as strings, with its
 * period number, name and string start and end dates.
 */
package kz.welrelin.ordering.model

import java.io.Serializable

data class AdditionalMeteringValue(
    var id: Int,
    var average_value: String,
    var previous_value: String,
    var twice_previous_value: String,
    var period: Int,
    var start_date: String,
    var end_date: String,
    var period_name: String
) : Serializable
