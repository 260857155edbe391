/*
 * Mutable serializable route record; serializing it also serializes every nested Task in task_set.
 */
package kz.welrelin.ordering.model

import java.io.Serializable

data class Routes(
    var id: Int,
    var plan_date: String,
    var status_changed_at: String,
    var controller: Int?,
    var service_center: Int,
    var controller_sector: Int,
    var period: Int,
    var status: Int,
    var task_set: List<Task>,
    var info: String?,
    var last_update: String?,
    var tag: String?,
    var send_info: String?
) : Serializable
