/*
 * Holds a customer record in which only id and name are non-null; code, comment, phone, source and
 * type may be absent.
 */
package kz.welrelin.ordering.model

import java.io.Serializable

data class Customer(
        var id: Int,
        var code: String?,
        var name: String,
        var manager_comment: String?,
        var phone: String?,
        var source: Int?,
        var customer_type: Int?
) : Serializable
