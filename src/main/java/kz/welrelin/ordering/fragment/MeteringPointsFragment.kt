/*
 * Shows the metering points of one task, picked from stored routes by the shared route and task
 * indexes, and lets the user filter them and open a point's meters. On view creation the task is
 * loaded, and its points are filtered on a background thread and handed to one shared adapter,
 * which is attached to the list on the main thread. The clear and find buttons reload the task
 * from storage, empty the adapter and refill it from a new worker. The next button and item clicks
 * set Common.meterId and navigate to the meters screen. Storage permissions are requested last.
 */
package kz.welrelin.ordering.fragment

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar

import kz.welrelin.ordering.R
import kz.welrelin.ordering.adapter.MeteringPointsAdapter
import kz.welrelin.ordering.model.Task
import kz.welrelin.ordering.utils.Common
import kz.welrelin.ordering.utils.PreferenceHelper

class MeteringPointsFragment : Fragment() {

    /**
     * Set in onViewCreated and replaced from storage on each button press, so a search always
     * starts from the stored task rather than from any earlier in-memory state.
     */
    private lateinit var task : Task
    /**
     * Indexed by task.status - 1, so status 1 maps to the first label and 3 to the last; any other
     * status throws when the header is filled.
     */
    private val task_statuses = arrayListOf<String>("Открыто", "На проверке", "Завершено")
    /**
     * One instance serves the whole screen: the workers fill it, and clear/find empty it before
     * refilling.
     */
    private lateinit var meteringPointsAdapter: MeteringPointsAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_metering_points, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both indexes come from Common and pick the route, then the task within it; an index past
        // the stored lists throws here, before any view is filled.
        task = PreferenceHelper.getRoutesFromMem(context!!)[Common(requireContext()).routeIndex].task_set[Common(requireContext()).taskIndex]

        activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "Точки учета"

        // Created now but attached to the list only once the first worker has produced items,
        // while the progress bar stays visible until then.
        meteringPointsAdapter = MeteringPointsAdapter(context!!)

        requireView().findViewById<RecyclerView>(R.id.rv_meteringpoints).layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)

        // First load: a point is kept when at least one of the task's metering values refers to
        // its id. Unlike clear and find, this load does not skip values whose status is 4.
        Thread(Runnable {
            val mPoints = task.building.meteringpoint_set
                .filter { mPoint -> task.meteringvalue_set.any{it.metering_point == mPoint.id}}
            meteringPointsAdapter.addItems(mPoints)

            // requireActivity and requireView throw once the fragment is detached; the empty catch
            // turns that into a silent no-op.
            try {
                requireActivity().runOnUiThread(Runnable {
                    requireView().findViewById<ProgressBar>(R.id.loading).visibility =
                        View.GONE
                    requireView().findViewById<RecyclerView>(R.id.rv_meteringpoints)
                        .adapter = meteringPointsAdapter
                    requireView().findViewById<RecyclerView>(R.id.rv_meteringpoints)
                        .setHasFixedSize(true)
                })
            } catch (e : Exception){

            }
        }).start()

        // Toggles the filter panel: hidden or gone becomes visible, visible becomes gone.
        requireView().findViewById<ImageView>(R.id.iv_filter).setOnClickListener {
            if (!requireView().findViewById<LinearLayout>(R.id.ll_filter).isVisible){
                requireView().findViewById<LinearLayout>(R.id.ll_filter).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.ll_filter).visibility = View.GONE
            }
        }

        requireView().findViewById<TextView>(R.id.tv_adress).text = task.building.name
        // With status 2 this shows the second label; see task_statuses for the allowed range.
        requireView().findViewById<TextView>(R.id.tv_status).text = task_statuses[(task.status - 1)]

        // Clear empties all five filter fields and reloads the unfiltered list, again excluding
        // values with status 4.
        requireView().findViewById<MaterialButton>(R.id.btn_clear).setOnClickListener {
            task = PreferenceHelper.getRoutesFromMem(context!!)[Common(requireContext()).routeIndex].task_set[Common(requireContext()).taskIndex]
            requireView().findViewById<EditText>(R.id.edt_dogovor).setText("")
            requireView().findViewById<EditText>(R.id.edt_id).setText("")
            requireView().findViewById<EditText>(R.id.edt_serial).setText("")
            requireView().findViewById<EditText>(R.id.edt_name).setText("")
            requireView().findViewById<EditText>(R.id.search_flat_num).setText("")

            // Emptied before the worker starts, so the list stays empty under the progress bar
            // until the new items arrive.
            meteringPointsAdapter.clear()

            requireView().findViewById<ProgressBar>(R.id.loading).visibility =
                View.VISIBLE

            Thread(Runnable {
                val mPoints = task.building.meteringpoint_set
                    .filter { mPoint -> task.meteringvalue_set.any{it.metering_point == mPoint.id && it.status != 4}}

                // As in the first load, a worker that ends after the screen is left drops its result.
                try {
                    requireActivity().runOnUiThread(Runnable {
                        meteringPointsAdapter.addItems(mPoints)
                        requireView().findViewById<ProgressBar>(R.id.loading).visibility =
                            View.GONE
                    })
                } catch (e : Exception){

                }
            }).start()
        }

        // Find keeps only points that pass every non-empty filter; with all five fields empty it
        // shows the same list as clear.
        requireView().findViewById<MaterialButton>(R.id.btn_find).setOnClickListener {
            task = PreferenceHelper.getRoutesFromMem(context!!)[Common(requireContext()).routeIndex].task_set[Common(requireContext()).taskIndex]
            meteringPointsAdapter.clear()

            requireView().findViewById<ProgressBar>(R.id.loading).visibility =
                View.VISIBLE

            // The fields and the stored task are read here, on the main thread, as the worker may
            // still run after the screen is left.
            val serial_filt = requireView().findViewById<EditText>(R.id.edt_serial).text.toString()
            val id_filt = requireView().findViewById<EditText>(R.id.edt_id).text.toString()
            val dogovor_filt = requireView().findViewById<EditText>(R.id.edt_dogovor).text.toString()
            val name_filt = requireView().findViewById<EditText>(R.id.edt_name).text.toString()
            val adress_filt = requireView().findViewById<EditText>(R.id.search_flat_num).text.toString()
            // A second copy of the stored task; only its metering values are used, for the
            // serial-number match.
            var metering_standart = PreferenceHelper.getRoutesFromMem(context!!)[Common(context!!).routeIndex].task_set[Common(context!!).taskIndex]

            Thread(Runnable {
                val mPoints = task.building.meteringpoint_set
                    .filter { mPoint -> task.meteringvalue_set.any{it.metering_point == mPoint.id && it.status != 4}}
                // Mutable copy of the filtered points; with no active filter it is shown as is.
                val tmp = mPoints.toMutableList()

                if (serial_filt.length > 0 || id_filt.length > 0 || dogovor_filt.length > 0 || name_filt.length > 0 || adress_filt.length > 0) {
                    // tmp is emptied and then refilled with just the points that pass every test.
                    val mPoints_copy = tmp.toMutableList()
                    tmp.clear()

                    for (mPoint in mPoints_copy) {
                        // Each test starts true when its field is empty, so an unused filter never
                        // rejects a point.
                        var serial_test = if (serial_filt.isNotEmpty()) false else true
                        var id_test = if (id_filt.isNotEmpty()) false else true
                        var dogovor_test = if (dogovor_filt.isNotEmpty()) false else true
                        var name_test = if (name_filt.isNotEmpty()) false else true
                        var adress_test = if (adress_filt.isNotEmpty()) false else true

                        // Serial match: the point passes if any meter in the task's values belongs
                        // to this point and its serial contains the text, ignoring case. For
                        // example, "12" matches serial "A123" on a meter whose metering_point
                        // equals this point's id.
                        if (serial_filt.length > 0) {
                            for (mStandart in metering_standart.meteringvalue_set) {
                                if (mStandart.meter.serial_number.contains(
                                        serial_filt,
                                        true
                                    ) && mStandart.meter.metering_point == mPoint.id
                                ) {
                                    serial_test = true
                                }
                            }
                        }

                        // A null contract code never passes a non-empty id filter.
                        if (mPoint.contract.code?.contains(id_filt, true) == true)
                            id_test = true

                        // Unlike the other text filters, this one is case-sensitive and needs a
                        // non-null contract name.
                        if (mPoint.contract.name.contains(dogovor_filt))
                            dogovor_test = true

                        if (mPoint.name?.contains(name_filt, true) == true)
                            name_test = true

                        // Apartment number must equal the text exactly, ignoring case, not merely
                        // contain it; a null number never passes.
                        if (mPoint.apt_number?.equals(adress_filt, true) == true)
                            adress_test = true

                        // Logical AND of all five tests: serial "12" with name "kv" keeps only
                        // points meeting both.
                        if (serial_test && id_test && dogovor_test && name_test && adress_test)
                            tmp.add(mPoint)
                    }
                }

                try {
                    requireActivity().runOnUiThread(Runnable {
                        meteringPointsAdapter.addItems(tmp)
                        requireView().findViewById<ProgressBar>(R.id.loading).visibility =
                            View.GONE
                    })
                }catch (e: Exception) {

                }
            }).start()
        }

        // The next button walks the task's full point list, not the filtered list shown on screen.
        var next_button = requireView().findViewById<Button>(R.id.btn_next)

        next_button.setOnClickListener {
            Log.d("btn_next", "click")

            task = PreferenceHelper.getRoutesFromMem(context!!)[Common(requireContext()).routeIndex].task_set[Common(requireContext()).taskIndex]

            val mPoints = task.building.meteringpoint_set

            var meter_id = 0

            // first point listed after the currently selected one
            val cur_index = mPoints.indexOfFirst { it.id == Common.meterId }

            if (cur_index >= 0) {
                // Takes the first point after the current position whose id differs from the
                // current one, so repeated entries with the same id are skipped. For ids [3, 7, 9]
                // and meterId 7, the index is 1 and the result is 9; with meterId 9 there is
                // nothing after it.
                val firstMeterAfterMeterId = mPoints.filterIndexed { index, mPoint -> index > cur_index && mPoint.id != Common.meterId }.firstOrNull()
                if (firstMeterAfterMeterId != null) {
                    meter_id = firstMeterAfterMeterId.id
                }
            }

            // 0 serves as "no next point": a missing current point or reaching the last one leads
            // to the snackbar instead of navigation.
            if (meter_id != 0) {
                // The shared id is updated before navigating; if navigate throws, the exception is
                // swallowed and the id stays changed.
                Common.meterId = meter_id
                val navController = Navigation.findNavController((context as FragmentActivity).findViewById(R.id.nav_host_fragment))
                try {
                    navController.navigate(MeteringPointsFragmentDirections.actionMPointsFragmentToMetersFragment())
                } catch (e: Exception) {

                }
            } else {
                Snackbar.make(requireView().findViewById<Button>(R.id.btn_next), "Выберите точку учета для начала отсчета", Snackbar.LENGTH_SHORT).show()
            }

            Log.d("meter_id", meter_id.toString())
        }

        // The clicked item's value is stored as Common.meterId, then the same meters-screen
        // navigation runs as for the next button.
        meteringPointsAdapter.onClick = ({ item ->
            run {
                Common.meterId = item
                val navController = Navigation.findNavController((context as FragmentActivity).findViewById(R.id.nav_host_fragment))
                try {
                    navController.navigate(MeteringPointsFragmentDirections.actionMPointsFragmentToMetersFragment())
                } catch (e: Exception) {

                }
            }
        })

        // Runs after all listeners are set, so the list loads whether or not permissions are
        // granted.
        checkPermission()
    }

    /**
     * Checks read storage, then write storage. For each one not granted, it shows a non-cancelable
     * explanation dialog whose OK issues the request if the system asks for a rationale, and
     * otherwise requests at once. Both checks run without waiting for each other, so two requests
     * can be made back to back. Results go to the activity's permission callback. The read request
     * uses code 1; the write request uses 2 from the dialog and 1 otherwise.
     */
    private fun checkPermission() {

            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        requireActivity(),
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                    )
                ) {
                    AlertDialog.Builder(requireContext())
                        .setTitle("Разрешения на Память")
                        .setCancelable(false)
                        .setMessage("Для корректной работы приложения необходимо дать разрешения на Память")
                        .setPositiveButton("OK") { dialog: DialogInterface?, id: Int ->
                            ActivityCompat.requestPermissions(
                                requireActivity(),
                                arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE),
                                1
                            )
                        }
                        .show()
                } else {
                    ActivityCompat.requestPermissions(
                        requireActivity(),
                        arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE),
                        1
                    )
                }
            }

            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        requireActivity(),
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    AlertDialog.Builder(requireContext())
                        .setTitle("Разрешения на Память")
                        .setCancelable(false)
                        .setMessage("Для корректной работы приложения необходимо дать разрешения на Память")
                        .setPositiveButton("OK") { dialog: DialogInterface?, which: Int ->
                            ActivityCompat.requestPermissions(
                                requireActivity(),
                                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                2
                            )
                        }
                        .show()
                } else {
                    ActivityCompat.requestPermissions(
                        requireActivity(),
                        arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        1
                    )
                }
            }
    }
}
