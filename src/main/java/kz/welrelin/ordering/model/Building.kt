/*
 * Describes a building with its codes, GPS position, optional street, source and sector ids, and
 * its metering points; as Serializable, every point in meteringpoint_set must serialize too.
 */
package kz.welrelin.ordering.model

import java.io.Serializable

data class Building(
    var id: Int,
    var name: String?,
    var code: String?,
    var building_number: String?,
    var source: Int?,
    var street: Int?,
    var controller_sector: List<Int>?,
    var meteringpoint_set: List<MeteringPoint>,
    var gps_lat: Double,
    var gps_long: Double
) : Serializable
