/*
 * Holds the views of one meter row, each looked up once when the holder is built: labels for
 * device, previous value and type, a photo button, a position label, a spinner, comment and value
 * inputs, violation views with a checkbox, and a nested photo list.
 */
package kz.welrelin.ordering.adapter

import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kz.welrelin.ordering.R

class MeterItemHolder (view: View) : RecyclerView.ViewHolder(view) {
    val tv_meter_device_id = view.findViewById<TextView>(R.id.tv_meter_device_id)
    val tv_meter_prev_value = view.findViewById<TextView>(R.id.tv_meter_prev_value)
    val tv_meter_type = view.findViewById<TextView>(R.id.tv_meter_type)
    val cv_photo = view.findViewById<ImageButton>(R.id.cv_photo)
    val tv_geoposition = view.findViewById<TextView>(R.id.tv_geoposition)
    val spinner_ts = view.findViewById<Spinner>(R.id.spinner_ts)
    val edt_comment = view.findViewById<EditText>(R.id.edt_comment)
    val edt_value = view.findViewById<EditText>(R.id.edt_value)
    val ll_meter_data = view.findViewById<LinearLayout>(R.id.ll_meter_data)
    val tv_operator_comment = view.findViewById<TextView>(R.id.tv_operator_comment)
    /**
     * Read from the view with id checkBoxLayout. findViewById returns null when the inflated
     * layout has no view with that id, and the failure only shows when the field is first used.
     */
    val ll_checkbox = view.findViewById<LinearLayout>(R.id.checkBoxLayout)
    val cv_value = view.findViewById<LinearLayout>(R.id.cv_value)
    val cv_violation = view.findViewById<LinearLayout>(R.id.cv_violation)
    val violation_text = view.findViewById<TextView>(R.id.violation_text)
    val is_without_violation = view.findViewById<CheckBox>(R.id.is_without_violation)
    val rv_photos = view.findViewById<RecyclerView>(R.id.rv_photos)
    /**
     * Starts null and is never set here. It lets the code that binds this holder keep hold of the
     * watcher it put on edt_value, because a recycled holder keeps the listeners already attached
     * to its EditText.
     */
    var valueWatcher: TextWatcher? = null
}
