/*
 * Shows a full-screen dialog with the details of one meter, taken from the routes held by
 * PreferenceHelper. Indices read from Common pick the route, the task, the metering value and the
 * building's metering point, and each must be valid for its list. Two RecyclerView adapters
 * receive the additional metering values and the violations. Single fields are written straight
 * into TextViews. The close button dismisses the dialog.
 */
package kz.welrelin.ordering.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import kz.welrelin.ordering.R
import kz.welrelin.ordering.adapter.AdditionalMeteringValueAdapter
import kz.welrelin.ordering.adapter.MeteringValueViolationAdapter
import kz.welrelin.ordering.model.Routes
import kz.welrelin.ordering.utils.Common
import kz.welrelin.ordering.utils.PreferenceHelper

class MeterDataFragment : DialogFragment() {

    /**
     * Both adapters are created in onViewCreated, and each is given its list right after its
     * RecyclerView is set up.
     */
    private lateinit var additionalMeteringValueAdapter: AdditionalMeteringValueAdapter
    private lateinit var meteringValueViolationAdapter: MeteringValueViolationAdapter
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Stretching the window to match its parent in both directions makes the dialog cover the
        // whole screen rather than wrap its content.
        return Dialog(requireContext()).apply {
            setContentView(R.layout.fragment_meter_data)
            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_meter_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The title is set on the hosting activity's toolbar, if that view exists there, not
        // inside the dialog.
        activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "Данные о ПУ"
        val routesModels: List<Routes> = PreferenceHelper
            .getRoutesFromMem(requireContext())
        // routeIndex picks the route and taskIndex picks the task inside it. An index outside its
        // list throws IndexOutOfBoundsException before anything is shown.
        val task = routesModels[Common(requireContext()).routeIndex]
            .task_set[Common(requireContext()).taskIndex]
        // The additional values belong to the meter of the selected metering value, while the
        // violations below belong to the metering value itself.
        val meterAddInfoValues =
            task.meteringvalue_set[Common(requireContext()).meterValueIndex]
                .meter.additionalmeteringvalue_set
        val meterAddInfoViolation =
            task.meteringvalue_set[Common(requireContext()).meterValueIndex]
                .meteringvalueviolation_set

        additionalMeteringValueAdapter = AdditionalMeteringValueAdapter(context!!)
        // Each list uses a vertical, non-reversed LinearLayoutManager.
        requireView().findViewById<RecyclerView>(R.id.rvPreviousValues).adapter =
            additionalMeteringValueAdapter
        requireView().findViewById<RecyclerView>(R.id.rvPreviousValues).layoutManager =
            LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)
        additionalMeteringValueAdapter.addItems(meterAddInfoValues)

        meteringValueViolationAdapter = MeteringValueViolationAdapter(context!!)
        requireView().findViewById<RecyclerView>(R.id.rvMeteringValueViolation).adapter =
            meteringValueViolationAdapter
        requireView().findViewById<RecyclerView>(R.id.rvMeteringValueViolation).layoutManager =
            LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)
        meteringValueViolationAdapter.addItems(meterAddInfoViolation)

        // Serial number, usage, check date, accuracy and issue date all come from the same
        // metering value chosen by meterValueIndex.
        requireView().findViewById<TextView>(R.id.tv_meter_serial_number).text =
            task.meteringvalue_set[Common(requireContext()).meterValueIndex]
                .meter.serial_number

        requireView().findViewById<TextView>(R.id.tv_meter_point_class).text =
            task.meteringvalue_set[Common(requireContext()).meterValueIndex]
                .meter.meter_usage

        requireView().findViewById<TextView>(R.id.tv_prev_check_date).text =
            task.meteringvalue_set[Common(requireContext()).meterValueIndex]
                .meter.prev_check_date

        // These two fields come from the building's metering point chosen by meterIndex, not from
        // meterValueIndex. The two indices are therefore read separately, and each must fit its
        // own list.
        requireView().findViewById<TextView>(R.id.tv_transformation_coefficent).text =
            task.building.meteringpoint_set[Common(requireContext()).meterIndex].tce

        requireView().findViewById<TextView>(R.id.tv_point_type).text =
            task.building.meteringpoint_set[Common(requireContext()).meterIndex].type_el_hw

        requireView().findViewById<TextView>(R.id.tv_accuracy).text =
            task.meteringvalue_set[Common(requireContext()).meterValueIndex]
                .meter.accuracy

        requireView().findViewById<TextView>(R.id.tv_issue_year).text =
            task.meteringvalue_set[Common(requireContext()).meterValueIndex]
                .meter.issue_date

        // Without a meter model, the manufacturer and bit depth views keep whatever text the
        // layout gives them.
        if (task.meteringvalue_set[Common(requireContext()).meterValueIndex]
                .meter.meter_model != null
        ) {
            requireView().findViewById<TextView>(R.id.tv_meter_manufacturer).text =
                task.meteringvalue_set[Common(requireContext()).meterValueIndex]
                    .meter.meter_model?.name

            // bit_depth is turned into text, so a value of 6 shows as "6".
            requireView().findViewById<TextView>(R.id.tv_bit_depth).text =
                task.meteringvalue_set[Common(requireContext()).meterValueIndex]
                    .meter.meter_model?.bit_depth.toString()

        }
        // dismiss closes the dialog and removes this fragment.
        requireView().findViewById<MaterialButton>(R.id.btn_close_data).setOnClickListener {
            this.dismiss()
        }

    }
}
