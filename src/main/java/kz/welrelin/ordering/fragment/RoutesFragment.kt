/*
 * Lists routes and runs a route-refresh flow through a Mosby MVI presenter. The presenter receives
 * a BehaviorSubject of Booleans as its data intent. The fragment emits false when the view is
 * created and true when the user confirms a refresh in a custom dialog. The presenter's states
 * come back through render, which reuses one no-title Dialog for the confirm, loading and error
 * screens, and one shared AlertDialog.Builder for message pop-ups. createDialog must bind the
 * dialog's views before setListeners or render touch them, and each view creation also asks for
 * fine location permission.
 */
package kz.welrelin.ordering.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.hannesdorfmann.mosby3.mvi.MviFragment

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

import kz.welrelin.ordering.R
import kz.welrelin.ordering.adapter.RoutesAdapter
import kz.welrelin.ordering.presenter.RoutesPresenter
import kz.welrelin.ordering.state.RoutesState
import kz.welrelin.ordering.view.RoutesView

/**
 * Acts as both the MVI view and the fragment, so the presenter calls render and getDataIntent
 * directly on this object.
 */
@SuppressLint("SetTextI18n")
class RoutesFragment : MviFragment<RoutesView, RoutesPresenter>(), RoutesView {

    private lateinit var btnGet: MaterialButton
    private lateinit var btnCancel: MaterialButton
    private lateinit var tvTitle: TextView
    private lateinit var pbDownload: ProgressBar
    private lateinit var alertDialog: Dialog
    private lateinit var tvDescription: TextView
    /**
     * One builder is reused for every message pop-up, so any button set on it stays for later
     * pop-ups until it is overwritten.
     */
    private lateinit var errorDialog: android.app.AlertDialog.Builder
    /**
     * Intent stream read by the presenter, and the only way the fragment sends requests to it.
     */
    private lateinit var getDataTrigger: BehaviorSubject<Boolean>
    private lateinit var routeAdapter: RoutesAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        // The subject is created before super.onCreate, so getDataIntent never reaches an
        // uninitialized lateinit.
        getDataTrigger = BehaviorSubject.create()
        super.onCreate(savedInstanceState)
    }

    override fun onStop() {
        super.onStop()
        // A fresh subject after stopping means a later subscriber does not get the last cached
        // value, such as a true that would request routes again.
        getDataTrigger = BehaviorSubject.create()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_routes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<MaterialButton>(R.id.btn_get_data).setText("1.0.2 Обновить маршруты с dispatch.example")
        super.onViewCreated(view, savedInstanceState)
        // The dialog must exist first, because setListeners attaches handlers to its buttons.
        createDialog()
        errorDialog = android.app.AlertDialog.Builder(requireContext())
        setListeners()
        routeAdapter = RoutesAdapter(requireContext())
        activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "Реестр маршрутов"
        requireView().findViewById<RecyclerView>(R.id.rvRoutes).adapter = routeAdapter
        requireView().findViewById<RecyclerView>(R.id.rvRoutes).layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        // Sends the initial false intent, which is cached by the BehaviorSubject until the
        // presenter subscribes.
        getDataTrigger.onNext(false)
        askLocationPermission()
    }

    /**
     * Does nothing when permission is already granted. Otherwise it asks directly, or first shows
     * a non-cancelable explanation whose OK button makes the same request, with code 99.
     */
    fun askLocationPermission() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                AlertDialog.Builder(requireContext())
                    .setTitle("Разрешения на геолокацию")
                    .setCancelable(false)
                    .setMessage("Для корректной работы приложения необходимо дать разрешения на Геолокацию")
                    .setPositiveButton("OK") { _, _ ->
                        ActivityCompat.requestPermissions(
                            requireActivity(), arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                            ), 99
                        )
                    }
                    .show()
            } else
                ActivityCompat.requestPermissions(
                    requireActivity(), arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ), 99
                )
        }
    }

    override fun createPresenter(): RoutesPresenter {
        return RoutesPresenter(requireContext())
    }

    /**
     * Returns whichever subject the field holds at call time, so a subject replaced in onStop is
     * seen only by later calls.
     */
    override fun getDataIntent(): Observable<Boolean> {
        return getDataTrigger
    }

    override fun render(state: RoutesState) {
        // Runs on the UI thread so states delivered from a background thread can still update
        // views.
        requireActivity().runOnUiThread {
            when (state) {

                is RoutesState.ErrorState -> {
                    // Turns the shared dialog into an error screen. Its two-character "OK" label
                    // makes the btnGet handler close the dialog instead of requesting data.
                    tvTitle.text = "Ошибка при обновлениии"
                    tvDescription.text = "Проверьте соединение с сетью и попробуйте еще раз"
                    btnCancel.visibility = View.INVISIBLE
                    btnGet.visibility = View.VISIBLE
                    btnGet.text = "OK"
                    pbDownload.visibility = View.INVISIBLE
                    alertDialog.show()
                }

                is RoutesState.ServerErrorState -> {
                    // The progress dialog is closed before the separate message pop-up appears.
                    alertDialog.dismiss()
                    val clipboard =
                        requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                    errorDialog.setTitle("Ошибка")
                        .setMessage(state.errorMsg)
                        .setPositiveButton("ОК", null)
                        .setNeutralButton("Копировать") { _, _ ->
                            val clip =
                                ClipData.newPlainText(
                                    "Ошибка",
                                    state.errorMsg
                                )
                            clipboard.setPrimaryClip(clip)

                        }
                        .show()
                }

                is RoutesState.LoadingState -> {
                    tvTitle.text = "Обновление маршрутов"
                    tvDescription.text = "Пожалуйста, подождите."
                    btnCancel.visibility = View.INVISIBLE
                    btnGet.visibility = View.INVISIBLE

                    // Both buttons are hidden and the dialog is non-cancelable, so the user cannot
                    // close it until a state that dismisses or changes it arrives.
                    pbDownload.visibility = View.VISIBLE
                    alertDialog.show()
                }

                is RoutesState.GotDataState -> {
                    Log.d("RoutesFragment", state.routes.toString())
                    // Items are passed to the adapter even when the list is empty, and then the
                    // "no routes" pop-up follows.
                    routeAdapter.addItems(state.routes)
                    if (state.routes.size < 1) {
                        alertDialog.dismiss()
                        errorDialog.setTitle("Информация")
                            .setMessage("У вас нет маршрутов")
                            .setPositiveButton("ОК", null)
                            // the shared builder drops the copy button an earlier error set
                            .setNeutralButton(null, null)
                            .show()
                    }
                    // Runs for both empty and non-empty lists, so the dialog is always closed once
                    // data arrives.
                    alertDialog.dismiss()
                }
                is RoutesState.NoSendData -> {
                    // Closes the loading dialog and explains that routes cannot be fetched until
                    // pending data is sent.
                    alertDialog.dismiss()
                    errorDialog.setTitle("Ошибка")
                        .setMessage("Нельзя получить маршруты, пока есть неотправленные данные на сервер")
                        .setPositiveButton("ОК", null)
                        // the shared builder drops the copy button an earlier error set
                        .setNeutralButton(null, null)
                        .show()
                }
            }
        }
    }

    private fun createDialog() {
        // One dialog instance is reused for every screen, and its child views are cached in fields
        // for render and the listeners.
        alertDialog = Dialog(requireContext())
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertDialog.setContentView(R.layout.dialog_new_routes)
        // Non-cancelable, so only its buttons or a state change can close it.
        alertDialog.setCancelable(false)
        tvTitle = alertDialog.findViewById(R.id.tv_title)
        tvDescription = alertDialog.findViewById(R.id.tv_description)
        pbDownload = alertDialog.findViewById(R.id.pb_download)
        btnGet = alertDialog.findViewById(R.id.btn_get)
        btnCancel = alertDialog.findViewById(R.id.btn_cancel)
    }

    private fun setListeners() {

        requireView().findViewById<MaterialButton>(R.id.btn_get_data).setOnClickListener {
            // Resets the dialog to confirm mode and undoes whatever an earlier error or loading
            // state left behind.
            tvTitle.text = "Обновить маршруты ?"
            tvDescription.text =
                "Обновится текущий маршрут, так же могут добавиться новые. Прежде чем обновить маршруты, необходимо отправить на сервер данные, которые вы уже занесли"
            pbDownload.visibility = View.INVISIBLE
            btnCancel.visibility = View.VISIBLE
            btnGet.visibility = View.VISIBLE
            btnGet.text = "получить"
            alertDialog.show()
        }

        // A short label ("OK") means the error state: just close the dialog
        btnGet.setOnClickListener {
            // "получить" has 8 characters, which is more than 3, so it sends true. "OK" has 2
            // characters, so the dialog is dismissed instead.
            if (btnGet.text.length > 3) {
                getDataTrigger.onNext(true)
            } else
                alertDialog.dismiss()

        }
        // Closes the dialog without emitting anything to the presenter.
        btnCancel.setOnClickListener {
            alertDialog.dismiss()
        }

    }


}
