/*
 * Holds one metering point's record, tied to its Contract and an optional MeteringObject, as a
 * mutable data class that Java serialization can write whole.
 */
package kz.welrelin.ordering.model

import java.io.Serializable

/**
 * Every property is a var, and equals and hashCode use the current values, so changing an instance
 * held in a HashSet or as a HashMap key leaves it unfindable there.
 */
data class MeteringPoint(
    var id :Int,
    var type_el_hw : String,
    var contract : Contract,
    var metering_object : MeteringObject?,
    var name : String?,
    var code : String?,
    var equipment_class : String?,
    var apt_number : String?,
    var substation_name : String?,
    var feeder_name : String?,
    var input_name : String?,
    var tce : String?,
    var tcv : String?,
    var source: Int?,
    var accounting_type: Int?,
    var building: Int?,
    var updatedLocal : String?,
    var is_long_time : Int,
    var status_name : String,
    var building_name : String,
    var status_id : Int,
    var send_info : String?,
    var server_result : Boolean?
) : Serializable
