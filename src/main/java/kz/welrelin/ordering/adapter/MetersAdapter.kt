/*
 * Binds each metering value to a meter card: taskType picks the reading card or the violation
 * card, and the row shows serial number, previous reading, geoposition, comment, a
 * typical-situation spinner, one checkbox per stored violation type and a nested photo list. The
 * reading field gets a TextWatcher that, for single-character edits, caps the integer part at the
 * meter model's bit depth (8 by default), keeps one dot and at most four digits after it. Tapping
 * the photo card first saves the typed reading into the stored routes and then opens the camera;
 * tapping the data area opens MeterDataFragment. Both taps hand the row's id to other screens
 * through Common.meterValueId, and both cast ctx to an activity.
 */
package kz.welrelin.ordering.adapter

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.ImageView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import kz.welrelin.ordering.R
import kz.welrelin.ordering.fragment.MeterDataFragment
import kz.welrelin.ordering.fragment.MeterFragmentDirections
import kz.welrelin.ordering.model.MeteringValue
import kz.welrelin.ordering.model.MeteringValueViolation
import kz.welrelin.ordering.utils.Common
import kz.welrelin.ordering.utils.PreferenceHelper

// общий адаптер фотографий, пересоздаётся при каждой привязке счётчика
private lateinit var photosAdapter: PhotosAdapter

class MetersAdapter(val ctx: Context) : RecyclerView.Adapter<MeterItemHolder>() {
    /**
     * Replaced only through addItems, which copies the given list.
     */
    var items: MutableList<MeteringValue> = ArrayList()
        private set
    /**
     * Read during binding, so a change shows only after the rows are bound again.
     */
    var taskType = 0
    @SuppressLint("InflateParams", "SimpleDateFormat")
    private lateinit var alertPhotoDialog: Dialog
    private var myPhoto: ImageView? = null
    private lateinit var btnOk: MaterialButton

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeterItemHolder {
        // Runs for every new holder, so each call replaces the previous dialog and its close
        // button.
        createPhotoDialog()
        val v = LayoutInflater.from(parent.context).inflate(R.layout.meter_item, parent, false)
        return MeterItemHolder(v)
    }

    override fun getItemCount() = items.size

    @RequiresApi(Build.VERSION_CODES.O)
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: MeterItemHolder, position: Int) {
        Log.d("MetersAdapter", items[position].toString())

        // Task type 1 shows the reading card; every other type shows the violation card instead.
        if (taskType == 1) {
            holder.cv_value.visibility = View.VISIBLE
            holder.cv_violation.visibility = View.INVISIBLE

        } else {
            holder.cv_value.visibility = View.INVISIBLE
            holder.cv_violation.visibility = View.VISIBLE
        }
        if (listOf(2, 3, 4, 5, 6).contains(taskType)) {
            holder.violation_text.text = "Выполнено"
        } else {
            holder.violation_text.text = "Без нарушений"
        }
        holder.tv_meter_device_id.text = "Серийный №" + items[position].meter.serial_number
        // The previous reading comes from the first additional metering value only; with none, the
        // text is empty.
        holder.tv_meter_prev_value.text =
            if (items[position].meter.additionalmeteringvalue_set.isNotEmpty()) "Предыдущее значение: " + items[position].meter.additionalmeteringvalue_set[0].previous_value
            else ""
        holder.tv_meter_type.text = items[position].meter.meter_usage
        holder.tv_operator_comment.text = items[position].operator_comment

        // Checked only when the flag equals 1; null or any other number leaves it unchecked.
        holder.is_without_violation.isChecked =
            items[position].is_without_violation != null && items[position].is_without_violation == 1

        // Before leaving for the camera, the text typed so far is written into the stored routes,
        // so the reading is kept across the navigation; the target entry is chosen by Common's
        // route, task and meter-value indices.
        holder.cv_photo.setOnClickListener {
            Common.meterValueId = items[position].id
            val changeRouteList = PreferenceHelper.getRoutesFromMem(ctx)
            changeRouteList[Common(ctx).routeIndex].task_set[Common(ctx).taskIndex].meteringvalue_set[Common(
                ctx
            ).meterValueIndex].value = holder.edt_value.text.toString()
            PreferenceHelper.changeRoutePreference(changeRouteList[Common(ctx).routeIndex], ctx)
            Navigation.findNavController(
                (ctx as FragmentActivity).findViewById(R.id.nav_host_fragment)
            ).navigate(MeterFragmentDirections.actionMetersFragmentToCamera())
        }
        val dictTypicalsSpinner = ArrayList<String>()
        // The placeholder takes index 0, so dictionary names start at index 1 and the stored
        // typical_situation is matched by its display text.
        dictTypicalsSpinner.add("выберите типичную ситуацию")



        val dictTypical = PreferenceHelper.getDictTypical(ctx)
        for (i in dictTypical.indices) {
            dictTypicalsSpinner.add(dictTypical[i].name)
        }
        // If either coordinate is 0.0, the geoposition text is cleared.
        if (!items[position].latitude.equals(0.0) && !items[position].longitude.equals(0.0)) {
            holder.tv_geoposition.text =
                items[position].latitude.toString() + " , " + items[position].longitude.toString()
        } else holder.tv_geoposition.text = ""
        // A recycled row drops the watcher bound for its previous value first.
        holder.valueWatcher?.let { holder.edt_value.removeTextChangedListener(it) }
        // Set after the old watcher is removed and before the new one is added, so loading the
        // stored value runs none of the input rules.
        holder.edt_value.setText(items[position].value)


        val adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, dictTypicalsSpinner)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        holder.spinner_ts.adapter = adapter
        holder.spinner_ts.setSelection(dictTypicalsSpinner.indexOf(items[position].typical_situation))
        holder.edt_comment.setText(items[position].comment)
        holder.ll_meter_data.setOnClickListener {
            Common.meterValueId = items[position].id
            val meterDataFragment = MeterDataFragment()
            meterDataFragment.show((ctx as AppCompatActivity).supportFragmentManager, "MeterDataFragment")

        }
        var befores = ""
        // Default integer-part length; a meter model with a non-null, non-zero bit_depth overrides
        // it, e.g. bit_depth 5 puts the dot after five digits.
        var maxInt = 8
        if (items[position].meter.meter_model != null && items[position].meter.meter_model!!.bit_depth != null && items[position].meter.meter_model!!.bit_depth != 0) {
            maxInt = items[position].meter.meter_model!!.bit_depth!!
        }

        holder.valueWatcher = object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                befores = s.toString()
                Log.d("MetersAdapter", "Before=$s")
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only edits that insert at most one character are checked, so pastes and the
                // watcher's own setText calls, which replace the whole text, usually pass through
                // unchanged.
                if (count < 2) {
                    Log.d(
                        "MetersAdapter",
                        "l=" + s.length + " , s=" + start + " , b = " + before + " , c=" + count
                    )
                    // Runs when the last character is a dot; a second dot is removed again, e.g.
                    // "1.2." becomes "1.2", and the cursor goes back to the end.
                    if (s.length > 1 && s[s.length - 1] == '.') {//проверка на количество точек
                        var i = 0
                        for (j in s.indices) {
                            if (s[j] == '.') i = i + 1
                        }
                        // если точек больше одной, удаляем последнюю
                        if (i > 1) {
                            holder.edt_value.setText(
                                holder.edt_value.text.toString().subSequence(0, s.length - 1))
                            holder.edt_value.setSelection(s.lastIndex)
                        }
                    }
                    // Reaching the integer length while typing appends the dot, e.g. with maxInt 8
                    // "12345678" becomes "12345678." with the cursor at 9; deletions (count 0)
                    // never add it.
                    if (s.length == maxInt && count > 0 && !s.contains('.')) {
                        // добавляем точку после целой части
                        holder.edt_value.setText(holder.edt_value.text.toString() + ".")
                        holder.edt_value.setSelection(maxInt + 1)
                    }
                    // определяем дробный и целый набор цифр
                    val dot = s.indexOf('.', 0)
                    // The span from the dot up to, but not including, the last character must stay
                    // at most 4 long: "1.23456" gives ".2345" (5), so the last digit is dropped
                    // and "1.2345" remains, i.e. four decimals at most.
                    if (s.contains('.') && s.subSequence(dot, s.lastIndex).length > 4) {
                        // ограничение знаков после запятой
                        holder.edt_value.setText(
                            holder.edt_value.text.toString().subSequence(0, s.length - 1))
                        holder.edt_value.setSelection(s.lastIndex)
                    }
                    // если скидываем точку сразу
                    if (befores.endsWith('.') && before > 0 && s.isNotEmpty()) {
                        holder.edt_value.setText(
                            holder.edt_value.text.toString().subSequence(0, s.length - 1))
                        holder.edt_value.setSelection(s.lastIndex)
                    }
                }
            }


            override fun afterTextChanged(s: Editable) {
                Log.d("MetersAdapter", "After=$s")
            }

        }
        holder.edt_value.addTextChangedListener(holder.valueWatcher)

        val dictViolation = PreferenceHelper.getDictViolation(ctx)
        val violationCheckbox = ArrayList<CheckBox>()
        val meteringValueViolationSet: List<MeteringValueViolation>? = items[position].meteringvalueviolation_set
        // A recycled row drops the checkboxes of its previous value.
        holder.ll_checkbox.removeAllViews()
        // One checkbox per dictionary violation, tagged with its id and checked when any of the
        // value's violations has that id; with a null violation set all stay unchecked.
        for (i in dictViolation.indices) {
            val checkbox = CheckBox(ctx)
            checkbox.text = dictViolation[i].name
            checkbox.tag = dictViolation[i].id
            checkbox.isChecked = false
            if (meteringValueViolationSet != null) {
                for (meteringvalueviolation in meteringValueViolationSet) {
                    if (meteringvalueviolation.violation == checkbox.tag) {
                        checkbox.isChecked = true
                    }
                }
            }
            holder.ll_checkbox.addView(checkbox)
        }
        holder.rv_photos.setHasFixedSize(true)

        // Each bind replaces the file-level photosAdapter with a new one owned by this row.
        photosAdapter = PhotosAdapter(ctx)
        holder.rv_photos.adapter = photosAdapter
        holder.rv_photos.layoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
        // A null photo_set leaves the new photo list empty.
        items[position].photo_set?.let {
            photosAdapter.addItems(
                it, items[position].id
            )
        }

    }

    fun addItems(itemsToAdd: List<MeteringValue>) {
        // Replaces the whole list with a copy, so later changes to the caller's list don't reach
        // the adapter, and then redraws every row.
        this.items = itemsToAdd.toMutableList()
        notifyDataSetChanged()
    }

    @SuppressLint("InflateParams")
    private fun createPhotoDialog() {
        alertPhotoDialog = Dialog(ctx)
        alertPhotoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertPhotoDialog.setContentView(R.layout.dialog_photo)
        alertPhotoDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        alertPhotoDialog.setCancelable(false)
        btnOk = alertPhotoDialog.findViewById(R.id.btn_close)
        btnOk.setOnClickListener {
            alertPhotoDialog.dismiss()

        }
    }

}
