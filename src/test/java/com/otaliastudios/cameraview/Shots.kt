package com.otaliastudios.cameraview

import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.size.Size

/** Hands a shot to the view's camera listeners the way its camera engine does (there is no camera here). */
fun CameraView.deliverShot(snapshot: Boolean, jpeg: ByteArray) = mCameraCallbacks.dispatchOnPictureTaken(PictureResult.Stub().apply {
    isSnapshot = snapshot
    data = jpeg
    format = PictureFormat.JPEG
    size = Size(64, 48)
    facing = Facing.BACK
})
