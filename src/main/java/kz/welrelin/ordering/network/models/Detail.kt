/*
 * Holds a single detail message, which may be null.
 */
package kz.welrelin.ordering.network.models

import java.io.Serializable

data class Detail (
    var detail: String?
) : Serializable
