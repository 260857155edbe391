/*
 * Contract for a Mosby camera screen: it draws each CameraState and emits user actions as RxJava
 * Observables.
 */
package kz.welrelin.ordering.view

import com.hannesdorfmann.mosby3.mvp.MvpView
import com.otaliastudios.cameraview.PictureResult

import io.reactivex.Observable

import kz.welrelin.ordering.model.CameraModel
import kz.welrelin.ordering.state.CameraState

interface CameraView: MvpView {
    fun render(state: CameraState)
    /**
     * Each emission carries a mutable list of captured pictures.
     */
    fun takePhotoIntent():Observable<MutableList<PictureResult>>
    fun savePhotoValueIntent(): Observable<CameraModel>
}
