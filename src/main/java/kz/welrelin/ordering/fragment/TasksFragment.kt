/*
 * Shows the tasks of one stored route in a list, lets the user send that route's data to the
 * server, and opens a map dialog at the device's current position. On view creation the route is
 * read from preferences at the index held by Common and shown through a TasksAdapter. The route is
 * also pushed into routeFinishTrigger, which the MVI presenter reads through endRouteIntent; the
 * presenter answers through render with loading and end-route states. The finish dialog, the
 * shared AlertDialog builder and the resultShown flag together decide which message appears for
 * each submission. Location callbacks on the main looper fill the location field that the map
 * button reads.
 */
package kz.welrelin.ordering.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.pillikan.kz.util.GpsUtils
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.mosby3.mvi.MviFragment
import com.yandex.mapkit.geometry.Point
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import kz.welrelin.ordering.R
import kz.welrelin.ordering.adapter.TasksAdapter
import kz.welrelin.ordering.model.Routes
import kz.welrelin.ordering.presenter.TasksPresenter
import kz.welrelin.ordering.state.TaskState
import kz.welrelin.ordering.utils.Common
import kz.welrelin.ordering.utils.PreferenceHelper
import kz.welrelin.ordering.view.TaskView

/**
 * The Mosby MVI base class obtains its presenter from createPresenter, reads user intents from
 * endRouteIntent and delivers states to render.
 */
class TasksFragment : MviFragment<TaskView, TasksPresenter>(), TaskView {

    private lateinit var housesAdapter: TasksAdapter
    /**
     * A BehaviorSubject replays its latest value to a new subscriber, so a route pushed before the
     * presenter subscribes still reaches it.
     */
    private lateinit var routeFinishTrigger: BehaviorSubject<Routes>
    /**
     * Set once a success or error message has been shown and cleared by the loading state, so
     * repeated EndRouteState renders show only one message per submission.
     */
    private var resultShown = false
    private lateinit var locationRequest: LocationRequest
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * One builder is reused for every message and keeps its earlier settings, so each use sets the
     * title, the message and both buttons again.
     */
    private lateinit var errorDialog: AlertDialog.Builder
    private lateinit var alertDialog: Dialog
    private lateinit var alertFinishDialog: Dialog
    private lateinit var alertErrorFinishDialog: Dialog
    private lateinit var tvTitle: TextView
    private lateinit var tvDescription: TextView
    private lateinit var pbDownload: ProgressBar
    private lateinit var btnGet: MaterialButton
    private lateinit var btnCancel: MaterialButton

    private lateinit var tvFinishTitle: TextView
    private lateinit var tvFinishDescription: TextView
    private lateinit var pbFinishDownload: ProgressBar
    private lateinit var btnFinishGet: MaterialButton
    private lateinit var btnFinishCancel: MaterialButton
    private lateinit var btnFinishErrorGet: MaterialButton
    /**
     * Replaced on view creation and again after a successful submission, each time by reloading
     * from preferences.
     */
    private lateinit var route: Routes

    /**
     * Written only by the location callbacks; the map button checks isInitialized first, because
     * reading an unset lateinit throws.
     */
    lateinit var location: Location

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here so it exists before requestLocation runs from onViewCreated; context!!
        // throws if the fragment is not attached.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context!!)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tasks, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A new subject is made for each view, before anything is pushed into it.
        routeFinishTrigger = BehaviorSubject.create()
        // The dialogs must exist before the listeners below are attached to their buttons;
        // otherwise the lateinit buttons would throw.
        createDialog()
        createFinishDialog()
        createEndErrorDialog()
        errorDialog = AlertDialog.Builder(context!!)
        // Throws IndexOutOfBoundsException if routeIndex is not below the size of the stored route
        // list.
        route =
            PreferenceHelper.getRoutesFromMem(context!!)[Common(requireContext()).routeIndex]
        // The tag is the only field that differs between this first emission and the one from the
        // send button, which clears it.
        route.tag = "hello"
        routeFinishTrigger.onNext(route)
        // This local tvTitle shadows the dialog field; the toolbar belongs to the activity, so the
        // lookup can be null and is guarded.
        val tvTitle =
            activity?.findViewById<TextView>(R.id.toolbar_title)
        if (tvTitle != null) {
            tvTitle.text = "Маршрут #${route.id}"
        }

        housesAdapter = TasksAdapter(context!!)

        requireView().findViewById<RecyclerView>(R.id.rvHouses).adapter = housesAdapter
        requireView().findViewById<RecyclerView>(R.id.rvHouses).layoutManager =
            LinearLayoutManager(context!!, RecyclerView.VERTICAL, false)
        housesAdapter.addItems(route.task_set)

        // Puts the finish dialog back into its confirmation form each time. A previous loading
        // render hid both buttons and showed the progress bar.
        requireView().findViewById<Button>(R.id.btnEndRoute).setOnClickListener {

            tvFinishTitle.text = "Отправить данные маршрута #${route.id} ?"
            tvFinishDescription.text =
                "Произойдет отправка занесенных данных, и маршрут обновится данными с сервера"

            btnFinishCancel.text = "отмена"
            btnFinishGet.text = "Отправить"

            pbFinishDownload.visibility = View.GONE
            tvFinishTitle.visibility = View.VISIBLE
            tvFinishDescription.visibility = View.VISIBLE
            btnFinishCancel.visibility = View.VISIBLE
            btnFinishGet.visibility = View.VISIBLE
            alertFinishDialog.show()
        }

        btnFinishCancel.setOnClickListener {
            alertFinishDialog.dismiss()
        }

        btnCancel.setOnClickListener {
            alertDialog.dismiss()

        }

        // Pushes the same route object with a cleared tag. The dialog stays open until render
        // dismisses it on a success or error state.
        btnFinishGet.setOnClickListener {
            route.tag = ""
            routeFinishTrigger.onNext(route)
        }


        requireView().findViewById<Button>(R.id.btnShowMap).setOnClickListener {
            if (this::location.isInitialized) {
                // The current point goes into Common.curPoint before navigation, so it is set when
                // the map dialog opens.
                Common.curPoint = Point(location.latitude, location.longitude)
                val navController = Navigation.findNavController(
                    (context as FragmentActivity).findViewById<View>(R.id.nav_host_fragment)
                )
                val action = TasksFragmentDirections.actionHousesFragmentToMapDialogFragment()
                try {
                    navController.navigate(action)
                } catch (e: Exception) {
                }
            } else {
                errorDialog
                    .setTitle("Ошибка")
                    .setMessage("Местоположение не определено")
                    .setPositiveButton("ОК", null)
                    // the shared builder drops the copy button an earlier error set
                    .setNeutralButton(null, null)
                    .show()
            }

        }

        requestLocation()
    }

    override fun onStop() {
        // Replaces the subject with an empty one, so a later endRouteIntent call gets no replayed
        // route, and later send clicks push into the new subject.
        routeFinishTrigger = BehaviorSubject.create()
        super.onStop()
    }

    override fun createPresenter(): TasksPresenter {
        return TasksPresenter(context!!)
    }

    @SuppressLint("CheckResult", "SetTextI18n")
    override fun endRouteIntent(): Observable<Routes> {
        // Returns whichever subject the field holds at call time, so the result depends on when
        // this is called relative to onViewCreated and onStop.
        return this.routeFinishTrigger
    }

    @SuppressLint("SetTextI18n")
    override fun render(state: TaskState) {
        // An isSuccess of 1 is handled as success and 2 as failure; any other value shows nothing.
        if (state is TaskState.EndRouteState) {
            if (state.isSuccess == 1 && !resultShown) {
                // Rereads the stored route and binds a new adapter holding its task_set instead of
                // reusing housesAdapter.
                route =
                    PreferenceHelper.getRoutesFromMem(context!!)[Common(requireContext()).routeIndex]
                housesAdapter = TasksAdapter(context!!)
                requireView().findViewById<RecyclerView>(R.id.rvHouses).adapter = housesAdapter
                requireView().findViewById<RecyclerView>(R.id.rvHouses).layoutManager =
                    LinearLayoutManager(context!!, RecyclerView.VERTICAL, false)
                housesAdapter.addItems(route.task_set)

                alertFinishDialog.dismiss()
                errorDialog
                    .setTitle("Успех")
                    .setMessage("Данные успешно отправлены на сервер, и маршрут успешно обновлен")
                    .setPositiveButton("ОК", null)
                    // the shared builder drops the copy button an earlier error set
                    .setNeutralButton(null, null)
                    .show()
                resultShown = true
            } else if (state.isSuccess == 2 && !resultShown) {
                alertFinishDialog.dismiss()

                // The clipboard is fetched once here and captured by the copy button's lambda.
                val clipboard =
                    context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                errorDialog
                    .setTitle("Ошибка")
                    .setMessage(state.errorMsg)
                    .setPositiveButton("ОК", null)
                    .setNeutralButton("Копировать") { _, _ ->
                        val clip = ClipData.newPlainText("Ошибка", state.errorMsg)
                        clipboard.setPrimaryClip(clip)
                    }
                    .show()
                resultShown = true
            }
        } else if (state is TaskState.LoadingEndRouteState) {
            // Cleared at the start of every submission, so the next EndRouteState can show its
            // message.
            resultShown = false
            tvFinishTitle.text = "Отправка данных на сервер"
            tvFinishDescription.text = "Пожалуйста, подождите."
            // INVISIBLE keeps the buttons' space in the layout, so the dialog keeps its size while
            // the progress bar shows.
            btnFinishCancel.visibility = View.INVISIBLE
            btnFinishGet.visibility = View.INVISIBLE
            pbFinishDownload.visibility = View.VISIBLE
            alertFinishDialog.show()
        }
    }

    /**
     * Builds the task dialog without a title. Because it is not cancelable, back presses and
     * outside taps do not close it; its cancel button, wired in onViewCreated, does.
     */
    private fun createDialog() {
        alertDialog = Dialog(context!!)
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setContentView(R.layout.dialog_task)
        alertDialog.setCancelable(false)
        tvTitle = alertDialog.findViewById(R.id.tv_title)
        tvDescription = alertDialog.findViewById(R.id.tv_description)
        pbDownload = alertDialog.findViewById(R.id.pb_download)
        btnGet = alertDialog.findViewById(R.id.btn_get)
        btnCancel = alertDialog.findViewById(R.id.btn_cancel)
    }

    /**
     * Builds the finish dialog the same way, caching its views so onViewCreated and render can
     * switch it between confirmation and loading forms.
     */
    private fun createFinishDialog() {
        alertFinishDialog = Dialog(context!!)
        alertFinishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertFinishDialog.setContentView(R.layout.dialog_finish_route)
        alertFinishDialog.setCancelable(false)
        tvFinishTitle = alertFinishDialog.findViewById(R.id.tv_title_finish)
        tvFinishDescription = alertFinishDialog.findViewById(R.id.tv_description_finish)
        pbFinishDownload = alertFinishDialog.findViewById(R.id.pb_download_finish)
        btnFinishGet = alertFinishDialog.findViewById(R.id.btn_get_finish)
        btnFinishCancel = alertFinishDialog.findViewById(R.id.btn_cancel_finish)
    }

    /**
     * Builds an error dialog that can be closed only by its own button, which dismisses it.
     */
    private fun createEndErrorDialog() {
        alertErrorFinishDialog = Dialog(context!!)
        alertErrorFinishDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertErrorFinishDialog.setContentView(R.layout.dialog_error_end)
        alertErrorFinishDialog.setCancelable(false)
        btnFinishErrorGet = alertErrorFinishDialog.findViewById(R.id.btn_get)
        btnFinishErrorGet.setOnClickListener {
            alertErrorFinishDialog.dismiss()
        }
    }

    /**
     * Without the fine location permission it shows a snackbar and returns without asking for the
     * permission, so location stays unset and the map button shows its error.
     */
    private fun requestLocation() {
        //Проверяем разрешения
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Snackbar.make(
                requireView().findViewById<RecyclerView>(R.id.rv_meters),
                "Необходимо дать разрешение на геолокацию",
                Snackbar.LENGTH_SHORT
            ).show()
            return
        }


        // Each request runs until five fixes arrive, about 5000 ms apart, so roughly 20 seconds
        // after the first one.
        locationRequest = LocationRequest.create()
        // задаем период обновления данных
        locationRequest.interval = 5000
        // задаем фастинтервал
        locationRequest.fastestInterval = 5000
        // устаналиваем приоритет точности
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        // задаем количество раз, когда программа попробует обновиться
        locationRequest.numUpdates = 5

        // GpsUtils reports whether GPS is on; only when it is does this callback register a
        // location request of its own.
        GpsUtils(requireContext(), locationRequest).turnGPSOn(object : GpsUtils.OnGpsListener {
            override fun gpsStatus(isGPSEnable: Boolean) {
                if (isGPSEnable) {
                    fusedLocationClient.requestLocationUpdates(
                        locationRequest, object : LocationCallback() {
                            override fun onLocationResult(locationResult: LocationResult) {
                                // lastLocation!! throws if a result carries no location.
                                location = locationResult.lastLocation!!
                                super.onLocationResult(locationResult)
                            }
                        }, Looper.getMainLooper()
                    )
                }
            }
        })

        // Registered whatever the GPS status is; this callback and the one above both write the
        // same location field.
        fusedLocationClient.requestLocationUpdates(
            locationRequest, object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    location = locationResult.lastLocation!!
                    super.onLocationResult(locationResult)
                }
            }, Looper.getMainLooper()
        )
    }
}
