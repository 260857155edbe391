/*
 * Mutable, serializable record holding a metering object's id, name, code and source.
 */
package kz.welrelin.ordering.model

import java.io.Serializable

data class MeteringObject(
    var id: Int,
    var name: String,
    var code: String,
    var source: Int
): Serializable
