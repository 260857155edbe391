/*
 * Tests the task list of a stored route and the actions on it: opening a task's points, sending
 * the route and showing the map. Before each test, load stores the inspector's routes from the
 * stub server. openRoute taps the first route and checks that navigation reached the houses
 * screen. send taps the end-route button, confirms in the dialog that tap shows and waits for an
 * AlertDialog, whose title and message latestAlert reads. The stub server records the photos and
 * routes it receives, and the send test checks both.
 */
package kz.welrelin.ordering

import android.app.AlertDialog
import android.location.Location
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.yandex.mapkit.mapview.MapView
import java.io.File
import kz.welrelin.ordering.fragment.TasksFragment
import kz.welrelin.ordering.model.MeteringValuePhoto
import kz.welrelin.ordering.utils.PreferenceHelper
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class TasksTest : SessionTest() {
    @Before
    fun load() = session.loadRoutes()

    private fun openRoute(): LoggedInActivity = session.openRoute().also { assertEquals(R.id.housesFragment, it.destination()) }

    /**
     * The cast is to a non-null AlertDialog, so calling this before any alert exists throws
     * instead of returning a shadow.
     */
    private fun latestAlert() = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)

    @Test
    fun tappedRouteListsItsTasksAndATaskOpensItsPoints() {
        val activity = openRoute()
        val list = activity.findViewById<RecyclerView>(R.id.rvHouses)
        // The first stored route holds two tasks, and the second of them is tapped below.
        assertEquals(2, list.adapter!!.itemCount)
        val row = list.row(0)
        assertEquals("ул. Абая, 10", row.findViewById<TextView>(R.id.tvStreet).text.toString())
        assertEquals("Снятие показаний. Обработано ПУ: 1/4", row.findViewById<TextView>(R.id.tvTasks).text.toString())
        // createdFromResId tells which drawable resource the icon was loaded from.
        assertEquals(R.drawable.ic_house, shadowOf(row.findViewById<android.widget.ImageView>(R.id.iv_house_icon).drawable).createdFromResId)
        list.row(1).performClick()
        assertEquals(R.id.meteringPointsFragment, activity.destination())
    }

    private fun send(activity: LoggedInActivity) {
        activity.findViewById<Button>(R.id.btnEndRoute).performClick()
        // The confirm button lives in the dialog that the first click opened, so the order
        // matters. The wait ends as soon as any alert appears, whether it reports success or an
        // error.
        ShadowDialog.getLatestDialog().findViewById<MaterialButton>(R.id.btn_get_finish).performClick()
        waitFor("the result") { ShadowAlertDialog.getLatestAlertDialog() != null }
    }

    @Test
    fun sendingUploadsPhotosPostsTheRouteAndStoresTheResults() {
        // The file sits in the app's external Pictures folder under the name the metering value
        // refers to. Its three bytes are what the server must receive.
        val photo = File(session.app.getExternalFilesDir("Pictures"), "9001_photo.jpeg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val stored = PreferenceHelper.getRoutesFromPreference(session.app)[0]
        // The value 1250 makes the stub server accept this metering value, because it accepts a
        // value that is not blank or whose typical situation is in its dictionary. The second
        // value keeps its stored state and is expected to be rejected.
        stored.task_set[0].meteringvalue_set[0].apply { value = "1250"; photo_set = listOf(MeteringValuePhoto(0, photo.name)) }
        // The edit stamp marks the point as changed. After a successful send the test expects the
        // stamp cleared to null and server_result set to true.
        stored.task_set[0].building.meteringpoint_set[0].updatedLocal = "Изменено: 16.12.2026 10:00:00"
        PreferenceHelper.changeRoutePreference(stored, session.app)
        val activity = openRoute()
        send(activity)

        assertEquals("Успех", latestAlert().title)
        // photos is keyed by the multipart file name, so the bytes are looked up under photo.name.
        assertArrayEquals(byteArrayOf(1, 2, 3), session.server.photos[photo.name])
        assertEquals(1, session.server.savedRoutes.size)
        val task = PreferenceHelper.getRoutesFromPreference(session.app)[0].task_set[0]
        // send_info takes the stub's value text for an accepted value and its error text for a
        // rejected one.
        assertEquals("Принято сервером", task.meteringvalue_set[0].send_info)
        assertEquals("Нет показания и типичной ситуации", task.meteringvalue_set[1].send_info)
        assertEquals(true, task.building.meteringpoint_set[0].server_result)
        assertNull(task.building.meteringpoint_set[0].updatedLocal)
    }

    @Test
    fun serverErrorShowsItsText() {
        // saveError makes save/ answer 500 with this text, which the alert must show as its
        // message.
        session.server.saveError = 500 to "Сервер недоступен"
        send(openRoute())
        assertEquals("Ошибка", latestAlert().title)
        assertEquals("Сервер недоступен", latestAlert().message)
    }

    @Test
    fun sendingWithTheServerDownShowsTheError() {
        val activity = openRoute()
        // The server stops only after the route screen has opened, so only the send fails.
        session.server.stop()
        send(activity)
        assertEquals("Ошибка", latestAlert().title)
    }

    @Test
    fun mapShowsTheInspectorAndEachBuilding() {
        val activity = openRoute()
        // Setting the fragment's location gives the map a position for the inspector.
        activity.screen<TasksFragment>().location = Location("gps").apply { latitude = 43.25; longitude = 76.9 }
        activity.findViewById<Button>(R.id.btnShowMap).performClick()
        assertEquals(R.id.mapDialogFragment, activity.destination())
        val map = activity.findViewById<MapView>(R.id.mapview).map
        // The inspector's placemark comes first, then one per building. The MapKit stub keeps
        // placemarks in the order they were added.
        assertEquals(listOf(43.25, 43.2389, 43.2365), map.mapObjects.placemarks.map { it.geometry.latitude })
        // The camera target is expected at exactly 76.8897 (delta 0.0), not at the inspector's
        // 76.9.
        assertEquals(76.8897, map.cameraPosition.target.longitude, 0.0)
    }

    @Test
    fun mapWithoutAFixShowsTheError() {
        val activity = openRoute()
        activity.findViewById<Button>(R.id.btnShowMap).performClick()
        assertEquals("Местоположение не определено", latestAlert().message)
        // Without a location the button only shows the alert, and navigation stays on the houses
        // screen.
        assertEquals(R.id.housesFragment, activity.destination())
    }
}
