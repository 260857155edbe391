/*
 * Shows a metering value's photos as a list of file names, opens a local photo full-screen on tap,
 * and deletes a photo on long press after the user confirms. addItems must be called first: it
 * replaces the list and records the metering value id that the delete handler uses to find the
 * matching photo_set among the routes stored through PreferenceHelper. The full-screen dialog and
 * its views are kept in file-level variables, so every PhotosAdapter instance shares them. A
 * deletion keeps three things in step: the picture file, the adapter list and the stored route.
 */
package kz.welrelin.ordering.adapter

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import java.io.File
import kz.welrelin.ordering.R
import kz.welrelin.ordering.model.MeteringValuePhoto
import kz.welrelin.ordering.utils.Common
import kz.welrelin.ordering.utils.PreferenceHelper

private lateinit var alertPhotoDialog: Dialog
private lateinit var btnOk: MaterialButton
private lateinit var myPhoto: ImageView

class PhotosAdapter(val ctx: Context) :
    RecyclerView.Adapter<PhotoItemHolder>() {
    var items = mutableListOf<MeteringValuePhoto>()
        private set

    /**
     * addItems sets meteringValueId, and the delete handler uses it to find the metering value in
     * the stored routes.
     */
    private var meteringValueId = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoItemHolder {
        // The dialog is rebuilt for every new holder, and all rows read the shared variable, so
        // taps open the dialog built most recently.
        createPhotoDialog()
        val view = LayoutInflater.from(parent.context).inflate(R.layout.photo_item, parent, false)
        return PhotoItemHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: PhotoItemHolder, position: Int) {
        holder.photo_url.text = items[position].photo_url
        holder.photo_url.setOnClickListener {
            // Local files are loaded from the app's pictures directory; remote URLs are not loaded
            if (items[position].photo_url != null && !items[position].photo_url!!.startsWith("http")) {
                val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                // The image view is looked up on each tap because the dialog may have been rebuilt
                // since the last tap.
                myPhoto = alertPhotoDialog.findViewById(R.id.my_photo)
                myPhoto.setImageURI(Uri.parse(dir!!.absolutePath + "/" + items[position].photo_url))
            }
            alertPhotoDialog.show()
        }
        holder.photo_url.setOnLongClickListener {
            val builder = AlertDialog.Builder(ctx)
            builder.setTitle("Удалить файл")
            builder.setMessage("Вы хотите удалить файл?")
            builder.setPositiveButton("Да") { _, _ ->
                val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                val file = File(dir, items[position].photo_url!!)
                if (file.exists()) {
                    file.delete()
                }
                items.removeAt(position)

                val routes = PreferenceHelper.getRoutesFromPreference(ctx)
                // The route, task and metering value are found through Common's indices, the last
                // one by the id recorded in addItems. If photo_set is null, nothing is removed and
                // null is written back.
                val photoSet = routes[Common(ctx).routeIndex].task_set[Common(ctx).taskIndex].meteringvalue_set[Common(
                    ctx
                ).getMeterValueIndexById(
                    meteringValueId
                )].photo_set?.toMutableList()
                photoSet?.removeAt(position)
                routes[Common(ctx).routeIndex].task_set[Common(ctx).taskIndex].meteringvalue_set[Common(
                    ctx
                ).getMeterValueIndexById(
                    meteringValueId
                )].photo_set = photoSet
                PreferenceHelper.changeRoutePreference(routes[Common(ctx).routeIndex], ctx)

                // A full refresh rebinds every row, so each listener captures its new position
                // after the removal.
                notifyDataSetChanged()
            }
            builder.setNegativeButton("Нет") { dialog, _ ->
                dialog.dismiss()
            }
            builder.create().show()
            // Returning true consumes the long press, so the tap listener does not also open the
            // photo.
            true
        }
    }

    fun addItems(itemsToAdd: List<MeteringValuePhoto>, meteringValueId: Int) {
        this.items = itemsToAdd.toMutableList()
        this.meteringValueId = meteringValueId
        notifyDataSetChanged()
    }


    //Создание диалога, в котором показывается выбранное фото
    private fun createPhotoDialog() {
        alertPhotoDialog = Dialog(ctx)
        alertPhotoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        alertPhotoDialog.setContentView(R.layout.dialog_photo)
        alertPhotoDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // The dialog is not cancelable, so the back press and outside taps do not close it; only
        // btn_close dismisses it.
        alertPhotoDialog.setCancelable(false)
        btnOk = alertPhotoDialog.findViewById(R.id.btn_close)
        btnOk.setOnClickListener {
            alertPhotoDialog.dismiss()
        }
    }
}
