/*
 * Groups one meter reading's fields with an optional photo part; unlike the other models, it is
 * not Serializable.
 */
package kz.welrelin.ordering.network.models

import okhttp3.MultipartBody

data class MeterValueRequest (
    var value: String,
    var reading_datetime: String?,
    var comment: String,
    var latitude: Double,
    var longitude: Double,
    var photo: MultipartBody.Part?,
    var check_needed: Boolean,
    var typical_situation: String

)
