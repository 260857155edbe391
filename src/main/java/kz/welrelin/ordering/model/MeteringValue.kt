/*
 * Holds one meter reading record with its timestamps, coordinates, seal and act details, photos
 * and violations, as a mutable data class that Java serialization can write out whole.
 */
package kz.welrelin.ordering.model

import java.io.Serializable

/**
 * Properties without defaults must be passed when constructing. Serializing an instance throws
 * NotSerializableException unless the Meter, MeteringValueViolation and MeteringValuePhoto objects
 * it holds, and the lists holding them, are serializable too.
 */
data class MeteringValue
(
    var id: Int,
    var value: String = "",
    var reading_datetime: String = "",
    var receive_datetime: String,
    var comment: String = "",
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var photo: String?,
    var check_needed: Boolean = false,
    var meter: Meter,
    var metering_point: Int,
    var status: Int,
    var task: Int,
    var typical_situation: String = "",
    var seal_number: String,
    var organization_act_number: String,
    var consumer_act_number: String,
    var place_of_installation_seal: String,
    var date_of_drawing_act_consumer: String,
    var date_of_drawing_act: String,
    var meteringvalueviolation_set: List<MeteringValueViolation>,
    var photo_content: String?,
    var operator_comment: String?,
    var norm: Int,
    var is_photo: Boolean = false,
    var is_without_violation: Int?,
    var send_info: String?,
    var photo_set: List<MeteringValuePhoto>?
) : Serializable
