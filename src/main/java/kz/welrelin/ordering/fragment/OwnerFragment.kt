/*
 * Shows the customer behind one metering point's contract in a full-screen dialog and lets the
 * user phone that customer. On view creation it finds the contract in the cached routes using
 * three stored indexes, fills the text views, and looks up the customer type name in the cached
 * dictionary. Tapping the call card runs checkPermission, which dials through call if CALL_PHONE
 * is granted and otherwise asks for it. onCallAllowed dials the same stored phone, so contract
 * must be loaded before either path runs.
 */
package kz.welrelin.ordering.fragment

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import kz.welrelin.ordering.R
import kz.welrelin.ordering.model.Contract
import kz.welrelin.ordering.utils.Common
import kz.welrelin.ordering.utils.IOCallAllowed
import kz.welrelin.ordering.utils.PreferenceHelper

class OwnerFragment: DialogFragment(), IOCallAllowed {
    /**
     * Set in onViewCreated and read by the click listener and onCallAllowed; reading it before the
     * view is created throws because the lateinit is still unset.
     */
    private lateinit var contract: Contract

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        dialog.setContentView(R.layout.fragment_owner_data)
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_owner_data, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.findViewById<TextView>(R.id.toolbar_title)?.text = "Данные об абоненте"
        // Walks the cached routes by index: the route at routeIndex, its task at taskIndex, that
        // task's building, the metering point at meterIndex, then its contract. An index past the
        // end of any of these lists throws.
        contract = PreferenceHelper.getRoutesFromMem(context!!)[Common(requireContext()).routeIndex].task_set[Common(requireContext()).taskIndex].building.meteringpoint_set[Common(requireContext()).meterIndex].contract

        this.view!!.findViewById<TextView>(R.id.tv_owner_name).text = contract.customer.name
        this.view!!.findViewById<TextView>(R.id.tv_owner_account).text = contract.name
        this.view!!.findViewById<TextView>(R.id.tv_owner_manager_comment).text = contract.customer.manager_comment
        this.view!!.findViewById<TextView>(R.id.tv_owner_phone).text = contract.customer.phone
        val ownerTypes = PreferenceHelper.getDictCustomerType(context!!)
        // Searches the customer type dictionary for the id equal to customer_type; the first match
        // fills tv_owner_type and stops the loop, and with no match the field keeps its layout
        // text.
        for (i in ownerTypes.indices){
            if (ownerTypes[i].id == contract.customer.customer_type){
                this.view!!.findViewById<TextView>(R.id.tv_owner_type).text = ownerTypes[i].name
                break
            }
        }

        this.view!!.findViewById<MaterialCardView>(R.id.cv_call).setOnClickListener {
            // A tap when no phone number is stored does nothing.
            if (contract.customer.phone != null){
                checkPermission(contract.customer.phone)
            }
        }
        this.view!!.findViewById<MaterialButton>(R.id.btn_close_owner).setOnClickListener {
            dismiss()
        }
    }

    fun checkPermission(phone: String?) {
        val activity: Activity = this.activity!!
        // If CALL_PHONE is granted it dials at once. Otherwise it requests the permission, first
        // showing a dialog that cannot be cancelled when the system says a rationale is due; this
        // branch does not dial by itself.
        if (ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder(requireContext())
                    .setTitle("Разрешения на звонок")
                    .setCancelable(false)
                    .setMessage("Для корректной работы приложения необходимо дать разрешения на звонок")
                    .setPositiveButton("OK") { dialog, which ->
                        ActivityCompat.requestPermissions(activity,
                            arrayOf(Manifest.permission.CALL_PHONE),
                            42
                        )
                    }
                    .show()
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    activity, arrayOf(Manifest.permission.CALL_PHONE),
                    42
                )
            }
        } else {
            call(phone)
        }
    }

    fun call(phone: String?) {
        val intent = Intent(Intent.ACTION_CALL)
        // ACTION_CALL places the call directly rather than opening the dialer, which is why
        // CALL_PHONE is required.
        intent.data = Uri.parse("tel:$phone")
        startActivity(intent)
    }

    /**
     * The IOCallAllowed hook dials the contract's stored phone without checking the permission
     * again.
     */
    override fun onCallAllowed() {
        call(contract.customer.phone)
    }

}
