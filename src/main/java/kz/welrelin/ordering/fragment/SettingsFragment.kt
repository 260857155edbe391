/*
 * Lets the user edit the server address and port held in preferences. The fields are filled from
 * stored values only when a URL is saved. Save writes both values back, then has App.api rebuild
 * from the context, then hides the keyboard.
 */
package kz.welrelin.ordering.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import kz.welrelin.ordering.App
import kz.welrelin.ordering.R
import kz.welrelin.ordering.utils.PreferenceHelper

/**
 * Shows the stored connection address and port; Save stores them and rebuilds the API client.
 */
class SettingsFragment: Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "Настройки"

        if (PreferenceHelper.getUrl(context!!) != null){
            // The fields show the base address and port separately, taken from getBaseUrl and
            // getBasePort rather than from the full stored URL.
            this.view!!.findViewById<EditText>(R.id.edt_connection_adress).setText(PreferenceHelper.getBaseUrl(context!!))
            this.view!!.findViewById<EditText>(R.id.edt_port).setText(PreferenceHelper.getBasePort(context!!))
        }

        this.view!!.findViewById<MaterialButton>(R.id.btn_save).setOnClickListener {
            // The current isSecond flag is passed back unchanged, so saving keeps it as stored;
            // the !! throws if isSecond returns null.
            PreferenceHelper.saveUrl(this.view!!.findViewById<EditText>(R.id.edt_connection_adress).text.toString(), PreferenceHelper.isSecond(context!!)!!, context!!)
            PreferenceHelper.savePort(this.view!!.findViewById<EditText>(R.id.edt_port).text.toString(), context!!)
            // This runs after both saves, so updateApi receives a context whose preferences
            // already hold the new address and port.
            App.api.updateApi(context!!)
            hideKeyboard(requireActivity())
        }
    }

    fun hideKeyboard(activity: Activity) {
        // Any exception while hiding the keyboard is caught and ignored, so the values are already
        // saved even if this step fails.
        try {
            val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            val currentFocus = activity.currentFocus!!
            imm.hideSoftInputFromWindow((currentFocus ?: View(activity)).windowToken, 0)
        }catch (e: Exception){
            //do nothing
        }
    }

}
