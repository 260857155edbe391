/*
 * Mutable serializable task record; Java serialization succeeds only if its Building and
 * MeteringValue values are serializable too.
 */
package kz.welrelin.ordering.model

import java.io.Serializable

data class Task(
    var id: Int,
    var building: Building,
    var meteringvalue_set: List<MeteringValue>,
    var status_changed_at: String,
    var route: Int,
    var task_type: Int,
    var status: Int,
    var send_info: String?
) : Serializable
