/*
 * Mutable, serializable record of one meter, with field names in snake_case; var fields let it be
 * edited in place.
 */
package kz.welrelin.ordering.model

import java.io.Serializable

data class Meter (
    var id: Int,
    var organization: String,
    var meter_model: MeterModel?,
    var meter_usage: String,
    var additionalmeteringvalue_set: List<AdditionalMeteringValue>,
    var serial_number: String,
    var is_bidirectional: Boolean,
    var link_params: String,
    var accuracy: String,
    var issue_date: String,
    var prev_check_date: String,
    var source: Int,
    var metering_point: Int
):Serializable
