/*
 * Serializable record of a metering-value violation; only violation is read-only.
 */
package kz.welrelin.ordering.model

import java.io.Serializable

data class MeteringValueViolation(
    var id: Int,
    val violation: Int,
    var violation_name: String?
) : Serializable
