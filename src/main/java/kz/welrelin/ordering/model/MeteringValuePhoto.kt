package kz.welrelin.ordering.model

/**
 * id is mutable yet feeds equals and hashCode; photo_url may be null.
 */
data class MeteringValuePhoto(var id:Int,val photo_url: String?)
