/*
 * Turns camera shots into view states for the camera screen: one intent stream reads digits from a
 * photo with ML Kit text recognition, the other saves a photo and records it against the currently
 * selected metering value. Both streams are merged and rendered on the main thread. Saving first
 * updates the stored routes and emits a saved state, then rewrites the image file in place,
 * rotated upright and stamped with a text overlay.
 */
package kz.welrelin.ordering.presenter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.media.ExifInterface
import android.os.Environment

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.hannesdorfmann.mosby3.mvi.MviBasePresenter
import com.otaliastudios.cameraview.PictureResult

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar

import kz.welrelin.ordering.R
import kz.welrelin.ordering.model.CameraModel
import kz.welrelin.ordering.model.MeteringValuePhoto
import kz.welrelin.ordering.state.CameraState
import kz.welrelin.ordering.utils.Common
import kz.welrelin.ordering.utils.PreferenceHelper
import kz.welrelin.ordering.view.CameraView

class CameraPresenter(val ctx: Context): MviBasePresenter<CameraView, CameraState>() {
    override fun bindIntents(){
        // Only the first element of each takePhotoIntent emission is recognised, and each shot
        // gets its own recognizer client.
        val text = intent(CameraView::takePhotoIntent).flatMap {
                picture -> executeListener(TextRecognition.getClient(),picture[0])
        }
        val save = intent(CameraView::savePhotoValueIntent).flatMap { photo ->
            saveListener(photo)
        }
        // ML Kit and camera emissions arrive through callbacks, so render is moved onto the main
        // thread here.
        val s = Observable.merge(text,save).observeOn(AndroidSchedulers.mainThread())
        subscribeViewState(s, CameraView::render)
    }
    private fun saveListener(model : CameraModel) : Observable<CameraState>{
        return Observable.create<CameraState> { emitter ->
            var filenameDate = ""
            val time = Calendar.getInstance()
            // The same timestamp names the file, is stored in the photo entry and is drawn onto
            // the image, so all three always match.
            filenameDate = SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(time.timeInMillis)
            val picturesPath= ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            // The file name is the selected metering value's id, an underscore, the timestamp and
            // ".jpeg". The route, task and meter indices from Common select that metering value
            // here and again below.
            val file= File(picturesPath!!,"${PreferenceHelper.getRoutesFromPreference(ctx)[Common(ctx).routeIndex].task_set[Common(ctx).taskIndex].meteringvalue_set[Common(ctx).meterValueIndex].id}_${filenameDate}.jpeg")

            model.picture.toFile(file){
                // Routes are read fresh after the picture is written, and every field change below
                // goes to this one loaded copy.
                val rts = PreferenceHelper.getRoutesFromPreference(ctx)
                rts[Common(ctx).routeIndex].task_set[Common(ctx).taskIndex].meteringvalue_set[Common(ctx).meterValueIndex].latitude = model.location.latitude
                rts[Common(ctx).routeIndex].task_set[Common(ctx).taskIndex].meteringvalue_set[Common(ctx).meterValueIndex].longitude = model.location.longitude
                // A non-empty recognised or typed value fills both value and seal_number. An empty
                // one leaves both fields as they were, while location and the photo flag are still
                // updated.
                if(model.value.isNotEmpty()) {
                    rts[Common(ctx).routeIndex].task_set[Common(ctx).taskIndex].meteringvalue_set[Common(ctx).meterValueIndex].value = model.value
                    rts[Common(ctx).routeIndex].task_set[Common(ctx).taskIndex].meteringvalue_set[Common(ctx).meterValueIndex].seal_number = model.value
                }
                rts[Common(ctx).routeIndex].task_set[Common(ctx).taskIndex].meteringvalue_set[Common(ctx).meterValueIndex].is_photo=true
                // The photo entry is created with 0 as its first argument and the same file name
                // as on disk.
                val add = MeteringValuePhoto(0,"${rts[Common(ctx).routeIndex].task_set[Common(ctx).taskIndex].meteringvalue_set[Common(ctx).meterValueIndex].id}_${filenameDate}.jpeg")
                // A null photo_set becomes a one-element list. Otherwise plus returns a new list
                // with the entry appended, which is assigned back.
                if(rts[Common(ctx).routeIndex].task_set[Common(ctx).taskIndex].meteringvalue_set[Common(ctx).meterValueIndex].photo_set == null)
                    rts[Common(ctx).routeIndex].task_set[Common(ctx).taskIndex].meteringvalue_set[Common(ctx).meterValueIndex].photo_set = listOf(add)
                else
                    rts[Common(ctx).routeIndex].task_set[Common(ctx).taskIndex].meteringvalue_set[Common(ctx).meterValueIndex].photo_set = rts[Common(ctx).routeIndex].task_set[Common(ctx).taskIndex].meteringvalue_set[Common(ctx).meterValueIndex].photo_set?.plus(add)
                // Only the route at routeIndex is written back to preferences.
                PreferenceHelper.changeRoutePreference(rts[Common(ctx).routeIndex],ctx)
                // The saved state goes out before the overlay is stamped, so the file on disk is
                // rewritten after the view has already been told it is saved.
                emitter.onNext(CameraState.SavedState(false))
                try {
                    var bitmap = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inMutable = true })
                    val exif = ExifInterface(file.absolutePath)
                    val rotation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED
                    )
                    val matrix = Matrix()
                    // Only the three rotation tags turn the matrix. Normal, undefined and mirrored
                    // orientations keep the identity matrix, so the image is copied unrotated.
                    when (rotation) {
                        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                    }
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                    val canvas= Canvas(bitmap)
                    val paint =  Paint()
                    paint.color=Color.WHITE
                    paint.textSize=ctx.resources.getDimension(R.dimen.photo_text)
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
                    // The four overlay lines sit 70 px apart (y = 50, 120, 190, 260) at x = 30, in
                    // white bold text with the size taken from a dimension resource.
                    canvas.drawText("Время: "+filenameDate, 30f, 50f, paint)
                    canvas.drawText("Маршрут №: "+Common.routeId, 30f, 120f, paint)
                    canvas.drawText("Измерение №: "+Common.meterValueId, 30f, 190f, paint)
                    canvas.drawText("${model.location.longitude}-${model.location.latitude}", 30f, 260f, paint)
                    // The stamped bitmap overwrites the original file as a JPEG at quality 100.
                    val stream = FileOutputStream(file)
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                    stream.flush()
                    stream.close()
                }catch (ex : Exception){

                }
            }
        }
    }
    private fun executeListener(recognize : TextRecognizer, pic: PictureResult) :  Observable<CameraState>{
        return  Observable.create<CameraState> {  emitter ->
            pic.toBitmap {

                // A rotation of 0 is passed, so recognition sees the bitmap exactly as decoded.
                val image = InputImage.fromBitmap(it!!,0)
                recognize.process(image)
                    .addOnSuccessListener { visionText ->
                        val onlyDigits = visionText.text.replace("[^\\d.]".toRegex(), "")
                        emitter.onNext(CameraState.TextFromPhotoState(onlyDigits.replace("\n","")))
                    }
                    .addOnFailureListener { ex ->
                        emitter.onNext(CameraState.TextFromPhotoState("0"))
                    }
                    // each shot gets its own client, released once it has answered
                    .addOnCompleteListener { recognize.close() }
            }
        }
    }
}
