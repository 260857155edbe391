/*
 * Ties a contract's code, name and source to its Customer; serializing a Contract also serializes
 * that embedded Customer.
 */
package kz.welrelin.ordering.model

import java.io.Serializable

data class Contract(
        var id: Int,
        var customer: Customer,
        var code: String?,
        var name: String,
        var source: Int
) : Serializable
