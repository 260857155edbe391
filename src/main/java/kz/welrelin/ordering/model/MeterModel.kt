/*
 * Mutable, serializable meter model description; bit_depth and send_info may be null.
 */
package kz.welrelin.ordering.model

import java.io.Serializable

data class MeterModel (
    var id: Int,
    var name: String,
    var bit_depth: Int?,
    var source: Int,
    var send_info: String?
) :Serializable
