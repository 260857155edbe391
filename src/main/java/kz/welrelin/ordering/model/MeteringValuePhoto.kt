/*
 * A serializable photo entry: an id and an optional URL that may be null.
 */
package kz.welrelin.ordering.model

import java.io.Serializable

data class MeteringValuePhoto(var id:Int,val photo_url: String?) : Serializable
