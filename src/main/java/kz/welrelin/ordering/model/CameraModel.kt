/*
 * Pairs a camera PictureResult with a Location and a string value; unlike the other models, it is
 * not Serializable.
 */
package kz.welrelin.ordering.model

import android.location.Location
import com.otaliastudios.cameraview.PictureResult

data class CameraModel(
    var location: Location,
    var picture: PictureResult,
    var value: String
)
