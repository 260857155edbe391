/*
 * Turns each route the view submits into a stream of TaskState values. It first uploads every
 * stored photo of every metering value, one request per photo, then sends the route itself, and
 * writes the server's per-item answers back into the route. The work runs on a new thread per
 * route inside Observable.create. That thread emits a loading state first and then one
 * EndRouteState: status 1 on success, 2 on any failure. Every request carries the token from
 * PreferenceHelper, and on success the updated route goes to
 * PreferenceHelper.changeRoutePreference before the final state.
 */
package kz.welrelin.ordering.presenter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Environment

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hannesdorfmann.mosby3.mvi.MviBasePresenter

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File

import kz.welrelin.ordering.App
import kz.welrelin.ordering.model.MeteringValueViolation
import kz.welrelin.ordering.model.Routes
import kz.welrelin.ordering.network.models.ResultTask
import kz.welrelin.ordering.network.models.Status
import kz.welrelin.ordering.state.TaskState
import kz.welrelin.ordering.utils.PreferenceHelper
import kz.welrelin.ordering.view.TaskView

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * ctx is used for the external pictures directory and for every token lookup.
 */
class TasksPresenter(private val ctx: Context) : MviBasePresenter<TaskView, TaskState>() {

    override fun bindIntents() {
        // flatMap lets several submitted routes run at once, so their states can interleave.
        val endRoute = intent(TaskView::endRouteIntent)
                .flatMap {
                    sendRouteToServer(route = it)
                }
        // States are emitted from worker threads, so they are moved to the main thread before
        // render touches the view.
        subscribeViewState(endRoute.observeOn(AndroidSchedulers.mainThread()), TaskView::render)
    }

    private fun sendRouteToServer(route: Routes): Observable<TaskState> {
        // The emitter never completes, and the work runs on a plain Thread, so disposing the
        // subscription does not stop an upload already started.
        return Observable.create { emitter ->
            Thread(Runnable {
                // A route whose tag equals "hello" emits nothing at all, not even the loading
                // state.
                if (route.tag == "hello")
                    return@Runnable
                else {
                    // The route id is sent as a string so the view can show which route is in
                    // progress.
                    emitter.onNext(TaskState.LoadingEndRouteState(route.id.toString()))

                    val photos: MutableList<MultipartBody.Part?> = mutableListOf()
                    for (i in 0 until route.task_set.size) {
                        for (j in 0 until route.task_set[i].meteringvalue_set.size) {
                            val meteringValue = route.task_set[i].meteringvalue_set[j]
                            try {
                                // getExternalFilesDir can return null when storage is unavailable;
                                // the !! below then throws inside the try and ends as status 2.
                                val directoryPhoto = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                                val data = meteringValue.photo_set ?: emptyList()
                                for (path in data) {
                                    // For example, photo_url "a.jpg" resolves to "<pictures
                                    // dir>/a.jpg".
                                    val filePath = "${directoryPhoto!!.absolutePath}/${path.photo_url}"
                                    val file = File(filePath)
                                    val serverPhotoRqBody = RequestBody.create(MediaType.parse("multipart/form-data"), file)
                                    val server_photo_body = MultipartBody.Part.createFormData("photo[]", file.name, serverPhotoRqBody)

                                    // The part is always built, but it is only kept if the file
                                    // exists. A missing file still triggers a request, with an
                                    // empty part list after filterNotNull.
                                    photos.add(if (file.exists()) server_photo_body else null)

                                    // A photo the server refuses stops the upload, as an
                                    // exception does.
                                    val photoResponse = App.api.api.putRoutePhoto(
                                            access_token = "Token ${PreferenceHelper.getToken(ctx)}",
                                            routes = photos.filterNotNull()
                                    ).execute()
                                    if (!photoResponse.isSuccessful)
                                        throw Exception(photoResponse.errorBody()?.string())
                                    // Clearing after each request keeps the list at one photo at
                                    // most, so no photo is sent twice.
                                    photos.clear()
                                }

                            } catch (e: Exception) {
                                // Returning here skips the remaining photos and the putRoute call.
                                // The message gets a fixed prefix, and it may read as "null" when
                                // the exception has none.
                                emitter.onNext(TaskState.EndRouteState(2, "Фото" + e.message))
                                return@Runnable
                            }
                        }
                    }

                    // A failed request ends with status 2, as a failed photo does.
                    val apiResponse = try {
                        // execute() is synchronous, which is fine because this already runs off
                        // the main thread.
                        App.api.api.putRoute(
                            access_token = "Token ${PreferenceHelper.getToken(ctx)}",
                            routes = route
                        ).execute()
                    } catch (e: Exception) {
                        emitter.onNext(TaskState.EndRouteState(2, e.message))
                        return@Runnable
                    }
                    // Only exactly 200 counts as success; any other code, including other 2xx
                    // codes, goes to the else branch.
                    if (apiResponse.code() == 200) {
                        val jsonOfResultTasks = apiResponse.body()!!.string()
                        // The TypeToken keeps the generic List<ResultTask> type that erasure would
                        // otherwise lose for Gson.
                        val result =
                                Gson().fromJson<List<ResultTask>>(
                                        jsonOfResultTasks,
                                        object :
                                                TypeToken<List<ResultTask>>() {}.type)
                        // indexOf finds elements by equals, so each write lands on the first entry
                        // equal to the one being visited.
                        route.task_set.forEach { task ->
                            val index_task = route.task_set.indexOf(task)
                            task.meteringvalue_set.forEach { meteringValue ->
                                val index_meterValue =
                                        route.task_set[index_task].meteringvalue_set.indexOf(meteringValue)
                                val findMetervalue =
                                        result.find { meteringValue.id == it.meteringvalue_id }
                                // route.send_info is overwritten on every match. With two matched
                                // values, the route ends up with the second one's value or error.
                                findMetervalue?.let { metervalue ->
                                    if (metervalue.result) {
                                        route.send_info = metervalue.value
                                        route.task_set[index_task].send_info = metervalue.value
                                        route.task_set[index_task].meteringvalue_set[index_meterValue].send_info =
                                                metervalue.value
                                    } else {
                                        route.send_info = metervalue.error
                                        route.task_set[index_task].send_info = metervalue.error
                                        route.task_set[index_task].meteringvalue_set[index_meterValue].send_info =
                                                metervalue.error
                                    }
                                }
                            }
                            // Metering points are matched by meteringpoint_id, separately from
                            // metering values, and also record the boolean result.
                            task.building.meteringpoint_set.forEach { meteringPoint ->
                                val index_meteringPoint =
                                        route.task_set[index_task].building.meteringpoint_set.indexOf(
                                                meteringPoint
                                        )
                                val findMeteringPoint =
                                        result.find { meteringPoint.id == it.meteringpoint_id }
                                findMeteringPoint?.let { meteringpoint ->
                                    if (meteringpoint.result) {
                                        route.task_set[index_task].building.meteringpoint_set[index_meteringPoint].send_info =
                                                meteringpoint.value
                                        route.task_set[index_task].building.meteringpoint_set[index_meteringPoint].server_result =
                                                meteringpoint.result
                                    } else {
                                        route.task_set[index_task].building.meteringpoint_set[index_meteringPoint].send_info =
                                                meteringpoint.error
                                        route.task_set[index_task].building.meteringpoint_set[index_meteringPoint].server_result =
                                                meteringpoint.result
                                    }
                                    // updatedLocal is reset for every point the server answered,
                                    // whether result was true or false.
                                    route.task_set[index_task].building.meteringpoint_set[index_meteringPoint].updatedLocal =
                                            null
                                }
                            }
                        }
                        // Only the success path reaches this call, so a failed send never writes
                        // the route through PreferenceHelper.
                        PreferenceHelper.changeRoutePreference(route, ctx)
                        emitter.onNext(TaskState.EndRouteState(1, null))
                    } else {
                        // Non-2xx responses carry their message in errorBody, not body
                        val errorMessage = (apiResponse.body() ?: apiResponse.errorBody())?.string()
                        // errorMessage is null when neither body is present.
                        emitter.onNext(TaskState.EndRouteState(2, errorMessage))
                    }
                }
            }).start()
        }
    }

    /**
     * postRotate with filtering returns a new bitmap. At 90 or 270 degrees its width and height
     * are swapped.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun updateTaskStatus(taskId: Int, status: Int) {
        // Each status update gets its own thread, and the response is discarded, so the caller
        // never learns the outcome.
        Thread(Runnable {
            App.api.api.putTaskStatus(
                    access_token = "Token ${PreferenceHelper.getToken(ctx)}",
                    id = taskId,
                    statusRequest = Status(status)
            ).execute()
        }).start()
    }

    private fun updateRouteStatus(routeId: Int, status: Int) {
        // Same fire-and-forget pattern as updateTaskStatus, but for a route id.
        Thread(Runnable {
            App.api.api.putRouteStatus(
                    access_token = "Token ${PreferenceHelper.getToken(ctx)}",
                    id = routeId,
                    statusRequest = Status(status)
            ).execute()
        }).start()
    }

    private fun updateMeteringValueViolation(meteringValueId: Int, violation_set: List<MeteringValueViolation>) {
        // Sends the whole violation list for one metering value; the reply is ignored.
        Thread(Runnable {
            App.api.api.putMeteringValueViolation(
                    access_token = "Token ${PreferenceHelper.getToken(ctx)}",
                    id = meteringValueId,
                    metering_value_violation = violation_set
            ).execute()
        }).start()
    }
}
