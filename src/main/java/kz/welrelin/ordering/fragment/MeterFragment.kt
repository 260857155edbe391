/*
 * Shows and edits the readings of one metering point in the current task, found through route,
 * task and meter indices read from Common. onViewCreated loads the task from the stored routes and
 * sets the toolbar title from task_type. It then starts location updates, fills the header and
 * passes the point's readings to MetersAdapter. saveData walks every adapter row, validates it and
 * writes value, situation, comment, violations, position and status into a copy of the task. It
 * then stores the rebuilt route through PreferenceHelper and navigates up.
 */
package kz.welrelin.ordering.fragment

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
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
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kz.welrelin.ordering.R
import kz.welrelin.ordering.adapter.MeterItemHolder
import kz.welrelin.ordering.adapter.MetersAdapter
import kz.welrelin.ordering.model.MeteringValue
import kz.welrelin.ordering.model.MeteringValueViolation
import kz.welrelin.ordering.model.Task
import kz.welrelin.ordering.utils.Common
import kz.welrelin.ordering.utils.PreferenceHelper

class MeterFragment : Fragment() {

    /**
     * Set in onViewCreated and read by getMeterValues, so getMeterValues must not run before that
     * assignment.
     */
    private lateinit var task: Task
    private lateinit var metersAdapter: MetersAdapter
    /**
     * Null until a location callback delivers a fix; each callback overwrites it with the newest
     * position, and saveData copies whatever is here when the save button is pressed.
     */
    var location: Location? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    /**
     * Built once in createCheckDialog and shown only by saveData; neither dialog can be cancelled,
     * so the user leaves it only through its button.
     */
    private lateinit var alertCheckDialog: Dialog
    private lateinit var alertTypicalDialog: Dialog
    /**
     * Holds the button of whichever dialog createCheckDialog built last; each listener dismisses
     * its own dialog, so the reassignment does not change which dialog closes.
     */
    private lateinit var btnOk: MaterialButton
    private lateinit var callback: OnBackPressedCallback
    /**
     * One builder reused for every error message; each use sets a new title and message, and
     * show() builds a fresh dialog from it.
     */
    private lateinit var errorDialog: AlertDialog.Builder

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context!!)

        // Created disabled, so back navigation works normally; while enabled, a back press shows a
        // snackbar asking for a photo of the readings instead of leaving. saveData switches it off
        // as its first step.
        callback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                Snackbar.make(requireView().findViewById(R.id.btn_save), "Пожалуйста, сделайте фото показаний", Snackbar.LENGTH_SHORT).show()
            }
        }

        // Passing the fragment as lifecycle owner ties the callback to this fragment's lifecycle,
        // so it stops intercepting once the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_meters_item, container, false)
    }

    /**
     * Builds the two blocking dialogs saveData uses: the check dialog for a reading that fails
     * newCrossCheck without a photo, and the typical-situation dialog for an empty reading with no
     * situation chosen. onViewCreated calls it before any save can be clicked.
     */
    private fun createCheckDialog() {
        alertCheckDialog = Dialog(context!!).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_check_cross)
            setCancelable(false)
            btnOk = findViewById(R.id.btn_get)
            btnOk.setOnClickListener {
                dismiss()
            }
        }

        alertTypicalDialog = Dialog(context!!).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_typical)
            setCancelable(false)
            btnOk = findViewById(R.id.btn_get)
            btnOk.setOnClickListener {
                dismiss()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Get Task
        val routes = PreferenceHelper.getRoutesFromMem(context!!)
        // routeIndex and taskIndex pick the task from the in-memory routes; an index outside the
        // lists throws here, before any view is filled. The titles below cover types 1 to 10 and
        // fall back to a not-found title.
        task = routes[Common(requireContext()).routeIndex].task_set[Common(requireContext()).taskIndex]

        //Setup Toolbar text title
        if (task.task_type == 1)
            activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "Сбор показаний"
        else if (task.task_type == 2)
            activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "Установка пломбы"

        else if (task.task_type == 3)
            activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "Снятие пломбы"

        else if (task.task_type == 4)
            activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "Замена ПУ"

        else if (task.task_type == 5)
            activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "Проверка по заявке потребителя"

        else if (task.task_type == 6)
            activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "Проверка по заявке организации"

        else if (task.task_type == 7)
            activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "Проверка прибора учета"

        else if (task.task_type == 8)
            activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "Протокол ошибок"

        else if (task.task_type == 9)
            activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "Нулевые показания"

        else if (task.task_type == 10)
            activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "Расчетные показания"
        else
            activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "Не найден тип задания"


        //Request Geolocation
        requestLocation()

        // Setup text data
        requireView().findViewById<TextView>(R.id.tv_address).text = task.building.name
        // meterIndex selects the metering point inside the building; the same index is reused for
        // every header field, the adapter and saveData.
        requireView().findViewById<TextView>(R.id.tv_apt_num).text =
                task.building.meteringpoint_set[Common(requireContext()).meterIndex].name
        // The count is the number of the task's metering values whose metering_point equals this
        // point's id, so three matching values give " 3 ПУ".
        requireView().findViewById<TextView>(R.id.tv_meter_sum).text =
                " ${getMeterValues(task.building.meteringpoint_set[Common(requireContext()).meterIndex].id).size} ПУ"
        requireView().findViewById<TextView>(R.id.tv_meter_username).text =
                task.building.meteringpoint_set[Common(requireContext()).meterIndex].contract.customer.name
        requireView().findViewById<TextView>(R.id.tv_meter_userId).text =
                task.building.meteringpoint_set[Common(requireContext()).meterIndex].contract.name


        // Display data
        val updatedLocal = task.building.meteringpoint_set[Common(requireContext()).meterIndex].updatedLocal
        // updatedLocal stays null until saveData first stamps the point, so a point that was never
        // saved shows the fallback text.
        requireView().findViewById<TextView>(R.id.tv_changed_time).text = updatedLocal?:"Изменено: нет"

        // Initialize RecycleView for meter
        setupRV(task.task_type)

        // Display hidden info for meter
        requireView().findViewById<LinearLayout>(R.id.ll_user).setOnClickListener {
            OwnerFragment().show(parentFragmentManager, "OwnerDialogFragment")
        }

        // Set action for btn_save
        requireView().findViewById<Button>(R.id.btn_save).setOnClickListener {
            saveData(task.task_type)
        }
        // Create Dialog for checking cross readings
        createCheckDialog()

        // Setup AlertDialog
        errorDialog = AlertDialog.Builder(context!!)
    }


    /**
     * Rebuilds the list for the current point: it reads the routes from memory again and resolves
     * the same route, task and meter indices. It then gives the matching metering values to a new
     * MetersAdapter. taskType is set on the adapter only after the items are added.
     */
    fun setupRV(taskType: Int) {
        val routes = PreferenceHelper.getRoutesFromMem(context!!)

        // A fixed size lets RecyclerView skip measuring itself again when the adapter contents
        // change.
        requireView().findViewById<RecyclerView>(R.id.rv_meters).apply { setHasFixedSize(true) }
        metersAdapter = MetersAdapter(context!!)
        requireView().findViewById<RecyclerView>(R.id.rv_meters).adapter = metersAdapter
        requireView().findViewById<RecyclerView>(R.id.rv_meters).layoutManager =
                LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)

        val task = routes[Common(requireContext()).routeIndex].task_set[Common(requireContext()).taskIndex]

        metersAdapter.addItems(getMeterValues(task.building.meteringpoint_set[Common(requireContext()).meterIndex].id))
        metersAdapter.taskType = taskType

    }


    /**
     * Validates and saves every row in one pass. Any validation failure shows a dialog and returns
     * before changeRoutePreference is called. Exceptions from lookups or casts end in the catch
     * below as an error snackbar.
     */
    fun saveData(taskType: Int) {
        // Turned off first, so the back-press guard stays off even when the save stops on a
        // validation error.
        callback.isEnabled = false
        try {
            // One timestamp, in day.month.year hours:minutes:seconds, is shared by every row and
            // by the point's updatedLocal, so all readings saved together carry the same time.
            val timeStamp = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss"))

            // Unlike onViewCreated and setupRV, saving reads routes through
            // getRoutesFromPreference, and the edited task is written back into this route.
            val routes = PreferenceHelper.getRoutesFromPreference(context!!)
            var route = routes[Common(requireContext()).routeIndex]
            var task = route.task_set[Common(requireContext()).taskIndex]
            // Only a true server_result blocks saving.
            if(task.building.meteringpoint_set[Common(requireContext()).meterIndex].server_result == true){
                errorDialog.setTitle("Ошибка")
                        .setMessage("Данные уже отправлены на сервер. Сохранение невозможно. Необходимо сперва обновить маршруты")
                        .setPositiveButton("ОК", null)
                        .show()
                return
            }

            // With an empty adapter lastIndex is -1, so the loop is skipped and the unchanged
            // route is still saved and the screen closed.
            val lastIndex = metersAdapter.itemCount - 1
            if(lastIndex >= 0)
            for (idx in 0..lastIndex) {
                // The shared meterValueId is set first, because meterValueIndex is read right
                // after it here and again inside newCrossCheck for the same row.
                Common.meterValueId = metersAdapter.items[idx].id
                val meterValue = task.meteringvalue_set[Common(requireContext()).meterValueIndex]

                // This only returns a holder for rows that are laid out; fragment_meters_item lays
                // out every row, as its list wraps its content inside a scroll view.
                val holder = requireView().findViewById<RecyclerView>(R.id.rv_meters).findViewHolderForAdapterPosition(idx) as MeterItemHolder

                // Save geolocation
                if (location?.latitude != null) {
                    meterValue.latitude = location!!.latitude
                    meterValue.longitude = location!!.longitude
                    holder.tv_geoposition.text = "${location!!.latitude}; ${location!!.longitude}"
                } else {
                    // Without a fix this warning appears for every row and saving goes on, leaving
                    // latitude and longitude as they were.
                    errorDialog.setTitle("Ошибка")
                            .setMessage("Местоположение не определено, но будет попытка сохранить данные")
                            .setPositiveButton("ОК", null)
                            .show()
                }

                var is_check_needed = false
                // Status 4 (completed) is the default. It becomes 2 (needs check) when a reading
                // fails the cross check but has a photo, or, for other task types, when a
                // violation is ticked.
                var statusId = 4
                // Only reading tasks (type 1) run the cross check and the empty-value rules. With
                // a previous reading of 100 and norm 40, 130 passes. 150 with a photo sets status
                // 2 and check_needed, and 150 without a photo shows the check dialog and stops the
                // save.
                if (taskType == 1) {
                    if(!newCrossCheck(holder.edt_value.text.toString())){
                        if (!meterValue.is_photo) {
                            alertCheckDialog.show()
                            return
                        }
                        statusId = 2
                        is_check_needed = true
                    }

                    // An empty value is allowed only with a typical situation chosen (spinner
                    // position above 0); it is then saved but marked as needing a check, while the
                    // status stays as set above.
                    if (holder.edt_value.text.isEmpty() && holder.spinner_ts.selectedItemPosition == 0) {
                        alertTypicalDialog.show()
                        return
                    } else if (holder.edt_value.text.isEmpty())
                        is_check_needed = true
                }

                meterValue.apply {
                    value = holder.edt_value.text.toString()
                    // selectedItem is cast to String, so a spinner holding another type fails here
                    // and ends in the catch below.
                    typical_situation = holder.spinner_ts.selectedItem as String
                    comment = holder.edt_comment.text.toString()
                    reading_datetime = timeStamp
                    check_needed = is_check_needed
                }

                var violationsMeteringList: ArrayList<MeteringValueViolation> = ArrayList()

                // Only direct CheckBox children count. Each ticked box adds its Int tag as the
                // violation id and its text as the name, and the new list replaces any earlier
                // violations on the value.
                for (i in 0 until holder.ll_checkbox.childCount) {
                    if (holder.ll_checkbox.getChildAt(i) is CheckBox) {
                        val cbParent = holder.ll_checkbox.getChildAt(i) as CheckBox
                        if(cbParent.isChecked){
                            var id = cbParent.tag as Int
                            var name = cbParent.text as String

                            violationsMeteringList.add(MeteringValueViolation(0, id, name))
                        }
                    }
                }
                meterValue.meteringvalueviolation_set = violationsMeteringList

                // For non-reading tasks a row needs the no-violation box, a ticked violation or a
                // typical situation, or the save stops with an error; any ticked violation forces
                // status 2.
                if (taskType != 1) {
                    if (!holder.is_without_violation.isChecked) {
                        var checked = false
                        if (violationsMeteringList.isNotEmpty())
                            checked = true
                        if (!checked && holder.spinner_ts.selectedItemPosition == 0) {
                            errorDialog.setTitle("Ошибка")
                                    .setMessage("Укажите Выполнено или Нет нарушений, либо выберите нарушение или типичную ситуацию")
                                    .setPositiveButton("ОК", null)
                                    .show()
                            return
                        }
                    }

                    if (violationsMeteringList.isNotEmpty())
                        statusId = 2
                }

                // The metering point's status is rewritten on every pass, but a value that needs a
                // check (2) is not overwritten by a later one that does not (4), so the point ends
                // as 2.
                task.building.meteringpoint_set[Common(requireContext()).meterIndex].apply {
                    // This stamp is what tv_changed_time shows the next time the point is opened.
                    updatedLocal = "Изменено: $timeStamp"
                }
                // Stored as 1 or 0 rather than as a Boolean.
                meterValue.is_without_violation = if (holder.is_without_violation.isChecked) 1 else 0
                meterValue.status = statusId


                task.building.meteringpoint_set[Common(requireContext()).meterIndex].apply {
                    if (idx == 0 || status_id != 2) status_id =  statusId
                    if (status_id == 2){
                        status_name = "Требуется проверка"
                    }else if(status_id == 4){
                        status_name = "Завершено"
                    }

                }

                // The same meterValue object goes back at its index in a mutable copy of the list,
                // and the task is rebuilt with copy(), so task holds the latest list when the
                // route is assembled after the loop.
                val mutableMeteringvalueList = task.meteringvalue_set.toMutableList()
                mutableMeteringvalueList[Common(requireContext()).meterValueIndex] = meterValue
                task = task.copy(meteringvalue_set = mutableMeteringvalueList)

                if(idx == lastIndex) break
            }

            // update data in Preference archive
            val mutableTaskList = route.task_set.toMutableList()
            mutableTaskList[Common(requireContext()).taskIndex] = task
            route = route.copy(task_set = mutableTaskList)
            PreferenceHelper.changeRoutePreference(route, context!!)

            Snackbar.make(requireView().findViewById<RecyclerView>(R.id.rv_meters), "Данные успешно сохранены", Snackbar.LENGTH_SHORT).show()
            requireView().findViewById<TextView>(R.id.tv_changed_time).text = "Изменен: ДА"
            requireView().findViewById<Button>(R.id.btn_save).setBackgroundColor(Color.GREEN)

            // The nav controller comes from the host activity's nav_host_fragment, which needs the
            // context to be a FragmentActivity; navigateUp returns to the previous destination.
            val navController = Navigation.findNavController(
                    (context as FragmentActivity).findViewById(R.id.nav_host_fragment)
            )
            navController.navigateUp()
        } catch (e: Exception) {
            // Any exception in the save, including a row whose holder is not laid out, is shown by
            // its message in a long snackbar; steps already done before it are not undone.
            Snackbar.make(requireView().findViewById<RecyclerView>(R.id.rv_meters), "Error: ${e.message}", Snackbar.LENGTH_LONG).show()
        }

    }

    /**
     * Returns true when the entered reading is plausible against the first of the meter's earlier
     * readings, read through meterValueIndex. Empty input and a meter with no earlier reading
     * pass. A drop, a rise above norm, or any parse or lookup error fails. With a previous reading
     * of 100 and norm 40, 140 gives true, while 141, 99 and "abc" give false.
     */
    private fun newCrossCheck(value: String): Boolean {
        return try {
            val routes = PreferenceHelper.getRoutesFromPreference(context!!)
            val task = routes[Common(requireContext()).routeIndex].task_set[Common(requireContext()).taskIndex]
            val meteringValue = task.meteringvalue_set[Common(requireContext()).meterValueIndex]

            if (value.isEmpty())
                true
            else {
                val previousReading = if (meteringValue.meter.additionalmeteringvalue_set.size > 0)
                    meteringValue.meter.additionalmeteringvalue_set[0]
                else
                    null

                if (previousReading != null) {
                    val diff = value.toDouble() - previousReading.previous_value.toDouble()

                    val normError = meteringValue.norm
                    if (diff < 0)
                        false
                    else
                        diff <= normError
                } else
                    true
            }
        } catch (e: Exception) {
            false
        }

    }

    /**
     * With fine location granted, asks for up to five high-accuracy fixes about five seconds
     * apart. It asks once after GpsUtils reports GPS on and once directly, and both requests write
     * to location. Without the permission it only shows a snackbar and does not ask for it.
     */
    private fun requestLocation() {
        if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
        ) {
            locationRequest = LocationRequest.create()
            locationRequest.interval = 5 * 1000L
            locationRequest.fastestInterval = 5 * 1000L
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            locationRequest.numUpdates = 5

            val gpsUtils = GpsUtils(requireContext(), locationRequest)
            gpsUtils.turnGPSOn(object : GpsUtils.OnGpsListener {
                override fun gpsStatus(isGPSEnable: Boolean) {
                    if (isGPSEnable) {
                        fusedLocationClient.requestLocationUpdates(locationRequest, object : LocationCallback() {
                            override fun onLocationResult(locationResult: LocationResult) {
                                location = locationResult.lastLocation!!
                                super.onLocationResult(locationResult)
                            }
                        }, Looper.getMainLooper())
                    }
                }
            })

            fusedLocationClient.requestLocationUpdates(locationRequest, object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    location = locationResult.lastLocation!!
                    super.onLocationResult(locationResult)
                }
            }, Looper.getMainLooper())
        } else {
            // requireView works here because requestLocation is called from onViewCreated, after
            // the view exists.
            Snackbar.make(requireView().findViewById<RecyclerView>(R.id.rv_meters), "Необходимо дать разрешение на геолокацию", Snackbar.LENGTH_SHORT).show()
        }
    }

    /**
     * Keeps the task's values whose metering_point equals meter_id, in their original order; a
     * task with no values gives an empty list. It reads the task field, so onViewCreated must have
     * set it first.
     */
    fun getMeterValues(meter_id: Int): List<MeteringValue> {
        val meterValues = mutableListOf<MeteringValue>()

        for (i in 0..task.meteringvalue_set.size - 1) {
            if(task.meteringvalue_set[i].metering_point == meter_id)
                meterValues.add(task.meteringvalue_set[i])
        }

        return meterValues
    }

    override fun onResume() {
        super.onResume()
    }


    override fun onStop() {
        super.onStop()
    }


}
