/*
 * States a camera view renders: saved with a check flag, recognised text, or error.
 */
package kz.welrelin.ordering.state

sealed class CameraState {

    data class SavedState(val needCheck: Boolean) : CameraState()

    data class TextFromPhotoState(val text: String) : CameraState()

    data class Error(val error: String) : CameraState()
}
