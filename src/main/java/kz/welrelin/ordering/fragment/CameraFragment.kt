/*
 * Shows a camera preview and lets the user take a two-shot series: one tap gives a quick snapshot,
 * then a full picture, and the pair is pushed to the presenter as one list. When the presenter
 * renders recognized text, a dialog shows that text for editing. Confirming the dialog emits a
 * CameraModel built from the latest location, the full picture and the text. A saved state closes
 * the dialog and either shows a check dialog or goes back. Location comes from fused-provider
 * updates that overwrite one shared field, and it is requested when the view is created or when
 * onMapAllowed is called.
 */
package kz.welrelin.ordering.fragment

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.pillikan.kz.util.GpsUtils
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.mosby3.mvi.MviFragment
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.controls.Flash
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import kz.welrelin.ordering.R
import kz.welrelin.ordering.model.CameraModel
import kz.welrelin.ordering.presenter.CameraPresenter
import kz.welrelin.ordering.state.CameraState
import kz.welrelin.ordering.utils.IOnMapAllowed
import kz.welrelin.ordering.view.CameraView

/**
 * Both intent streams are BehaviorSubjects, so the presenter gets the most recent emission when it
 * subscribes.
 */
class CameraFragment : MviFragment<CameraView, CameraPresenter>(), CameraView, IOnMapAllowed {
    /**
     * Every location callback overwrites this field. Reading it before the first fix throws, and
     * the dialog click handlers catch that.
     */
    internal lateinit var location: Location
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    /**
     * Each emission is the same photos list instance, not a copy.
     */
    private lateinit var photo: BehaviorSubject<MutableList<PictureResult>>
    private lateinit var savePhotoValueIntent: BehaviorSubject<CameraModel>
    private var btnValuePhoto: MaterialButton? = null
    private var alertDialog: Dialog? = null
    private var edtValue: EditText? = null
    private var btnCancel: MaterialButton? = null
    private var btnPhoto: MaterialButton? = null
    private lateinit var btnOk: MaterialButton
    private lateinit var alertCheckDialog: Dialog
    /**
     * Holds a single series: index 0 is the snapshot and index 1 the full picture. Each new
     * snapshot clears it.
     */
    private val photos = arrayListOf<PictureResult>()
    private var locationCallback: LocationCallback? = null
    var isFlashOn: Boolean = false
    /**
     * Each read looks the view up again through requireView(), so these getters work only while
     * the fragment's view exists.
     */
    private val camera get() = requireView().findViewById<com.otaliastudios.cameraview.CameraView>(R.id.camera)
    private val iv_shot get() = requireView().findViewById<ImageView>(R.id.iv_shot)
    private val iv_flash get() = requireView().findViewById<ImageView>(R.id.iv_flash)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The subjects are created here, before any view exists, so the intent methods hand out
        // the same instances for the whole fragment lifetime.
        photo = BehaviorSubject.create()
        savePhotoValueIntent = BehaviorSubject.create()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context!!)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    private fun createDialog() {
        alertDialog = Dialog(context!!)
        alertDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog!!.setContentView(R.layout.dialog_save_recognition)
        alertDialog!!.setCancelable(false)
        edtValue = alertDialog!!.findViewById(R.id.edt_value)
        btnCancel = alertDialog!!.findViewById(R.id.btn_cancel)
        btnValuePhoto = alertDialog!!.findViewById(R.id.btn_photo_value)
        btnPhoto = alertDialog!!.findViewById(R.id.btn_photo)

        btnCancel!!.setOnClickListener {
            alertDialog!!.dismiss()
        }

        // Reads index 1, the full picture. If the series is incomplete or no location has arrived
        // yet, the exception is caught and nothing is emitted.
        btnValuePhoto!!.setOnClickListener {
            try {
                savePhotoValueIntent.onNext(
                    CameraModel(
                        location,
                        photos[1],
                        edtValue!!.text.toString()
                    )
                )
            } catch (e: Exception) {
            }
        }
        // Same model as the button above, but with an empty string in place of the typed value.
        btnPhoto!!.setOnClickListener {
            try {
                savePhotoValueIntent.onNext(CameraModel(location, photos[1], ""))
            } catch (e: Exception) {
            }
        }
    }

    private fun createCheckDialog() {

        alertCheckDialog = Dialog(context!!)
        alertCheckDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertCheckDialog.setContentView(R.layout.dialog_check_cross)
        alertCheckDialog.setCancelable(false)
        btnOk = alertCheckDialog.findViewById(R.id.btn_get)
        // Closing the check dialog also leaves the screen through a back press.
        btnOk.setOnClickListener {
            alertCheckDialog.dismiss()
            requireActivity().onBackPressed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title view belongs to the hosting activity. The safe calls skip this step if there
        // is no activity or no such view.
        activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "Фотография показаний"
        // Ties the camera's opening and closing to this fragment's lifecycle.
        camera.setLifecycleOwner(this)

        iv_shot.setOnClickListener {
            // Take the snapshot.
            camera.takePictureSnapshot()
        }
        camera.addCameraListener(object : CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                // A snapshot starts a new series and is followed by a full picture.
                if (result.isSnapshot) {
                    photos.clear()
                    photos.add(result)
                    camera.takePicture()
                } else {
                    photos.add(result)
                    photo.onNext(photos)
                }
            }
        })

        iv_flash.setOnClickListener {
            // isFlashOn tracks the flash state. The icon shows the opposite state, the one the next
            // tap switches to.
            if (isFlashOn) {
                camera.setFlash(Flash.OFF)
                isFlashOn = false
                iv_flash.setImageResource(R.drawable.ic_baseline_flash_on_24)
            } else {
                camera.setFlash(Flash.ON)
                isFlashOn = true
                iv_flash.setImageResource(R.drawable.ic_baseline_flash_off_24)
            }
        }

        // Both dialogs need a context, and they must exist before render() runs, because render
        // dereferences them.
        createDialog()
        createCheckDialog()

        requestLocation()
    }

    override fun takePhotoIntent(): Observable<MutableList<PictureResult>> {
        return photo
    }

    override fun savePhotoValueIntent(): Observable<CameraModel> = savePhotoValueIntent

    override fun render(state: CameraState) {

        // The entry dialog is dismissed first. Then needCheck picks between showing the check
        // dialog and going straight back.
        if (state is CameraState.SavedState) {
            alertDialog!!.dismiss()
            if (state.needCheck) {
                alertCheckDialog.show()
            } else {
                requireActivity().onBackPressed()
            }
            Toast.makeText(requireContext(), "Данные успешно сохранены", Toast.LENGTH_SHORT)
                .show()

        } else if (state is CameraState.TextFromPhotoState) {
            // The recognized text goes into the editable field so the user can change it before
            // choosing either save button.
            edtValue!!.setText(state.text)
            alertDialog!!.show()
        } else if (state is CameraState.Error) {
            // On error the entry dialog closes, and the message appears as a snackbar anchored to
            // the camera view.
            alertDialog!!.dismiss()
            Snackbar.make(camera, state.error, BaseTransientBottomBar.LENGTH_SHORT).show()
        }
    }


    override fun createPresenter(): CameraPresenter {
        return CameraPresenter(context!!)
    }


    /**
     * Runs the permission check and both location requests again.
     */
    override fun onMapAllowed() {
        requestLocation()
    }

    private fun requestLocation() {
        // Without fine-location permission this only shows a snackbar and returns, so location
        // stays unset.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Snackbar.make(
                camera,
                "Необходимо дать разрешение на геолокацию",
                BaseTransientBottomBar.LENGTH_SHORT
            ).show()

            return
        }

        // With a 5000 ms interval and numUpdates = 5, each request delivers at most five fixes,
        // about 25 seconds' worth at that pace.
        locationRequest = LocationRequest.create()
        locationRequest.interval = 5000
        locationRequest.fastestInterval = 5000
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.numUpdates = 5

        // GpsUtils gets the same request. If it reports GPS as enabled, a second update request is
        // registered.
        GpsUtils(requireContext(), locationRequest).turnGPSOn(object :
            GpsUtils.OnGpsListener {
            override fun gpsStatus(isGPSEnable: Boolean) {
                if (isGPSEnable) {
                    fusedLocationClient.requestLocationUpdates(
                        locationRequest,
                        object : LocationCallback() {
                            override fun onLocationResult(locationResult: LocationResult) {
                                location = locationResult.lastLocation!!
                                super.onLocationResult(locationResult)
                            }
                        }, Looper.getMainLooper()
                    )
                }
            }
        })
        // This request is registered whether or not GpsUtils has answered. Both callbacks write
        // the same field, so the latest fix from either one wins.
        fusedLocationClient.requestLocationUpdates(locationRequest, object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                location = locationResult.lastLocation!!
                super.onLocationResult(locationResult)
            }
        }, Looper.getMainLooper())
    }
}
