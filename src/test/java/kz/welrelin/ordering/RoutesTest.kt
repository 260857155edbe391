/*
 * Drives the routes screen of LoggedInActivity against the stub server, inside the logged-in
 * Session that SessionTest provides. refresh taps the download button and then the confirm button
 * in the dialog that tap shows. Each test then waits on the main looper for the outcome. The three
 * outcomes checked are a download that stores dictionaries and routes and lists them, a refusal
 * while a stored route still carries a local edit, and an error alert when the server is down.
 */
package kz.welrelin.ordering

import android.app.AlertDialog
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import kz.welrelin.ordering.fragment.RoutesFragment
import kz.welrelin.ordering.utils.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class RoutesTest : SessionTest() {
    /** Taps btn_get_data, then "получить" in the dialog. */
    private fun refresh(activity: LoggedInActivity) {
        activity.findViewById<MaterialButton>(R.id.btn_get_data).performClick()
        // getLatestDialog only finds the dialog that the first click opened, so the two clicks
        // must stay in this order. The download finishes later, so callers poll with waitFor
        // instead of asserting at once.
        ShadowDialog.getLatestDialog().findViewById<MaterialButton>(R.id.btn_get).performClick()
    }

    /**
     * Wraps the newest AlertDialog in its Robolectric shadow so the title and message the app set
     * can be read. Call it only after waitFor has seen an alert.
     */
    private fun latestAlert() = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)

    @Test
    fun refreshStoresDictionariesAndRoutesAndListsThem() {
        val activity = session.open()
        refresh(activity)
        val list = activity.findViewById<RecyclerView>(R.id.rvRoutes)
        // The rows appear only once the refresh has finished, so the adapter count is polled. The
        // 2 matches the two route ids asserted below.
        waitFor("routes") { list.adapter!!.itemCount == 2 }
        assertEquals(3, PreferenceHelper.getDictViolation(session.app).size)
        assertEquals(listOf(101, 102), PreferenceHelper.getRoutesFromPreference(session.app).map { it.id })

        // row measures and lays the list out at 1080 by 4000 until position 0 has a view holder,
        // then returns that row's view.
        val row = list.row(0)
        // The expected text has two spaces between the word and the number, so any change to the
        // row format shows up here.
        assertEquals("Маршрут  #101", row.findViewById<TextView>(R.id.tvRouteId).text.toString())
        assertEquals("Плановая дата: 15 December 2026", row.findViewById<TextView>(R.id.tvData).text.toString())
        assertEquals("В работе", row.findViewById<TextView>(R.id.tvStatus).text.toString())
        val info = row.findViewById<TextView>(R.id.tvInfo).text.toString()
        // Passing info as the message prints the whole text when a percentage is missing. The
        // three expected values add up to 100: 0.00 + 16.67 + 83.33.
        assertTrue(info, info.contains("Выполнено %: 0.00") && info.contains("Требуется проверка %: 16.67") && info.contains("Не выполнено %: 83.33"))
    }

    @Test
    fun unsentEditsRefuseTheDownload() {
        session.loadRoutes()
        val route = PreferenceHelper.getRoutesFromPreference(session.app)[0]
        // Gives the second point of the first task a local edit stamp and writes the route back.
        // The refresh must not overwrite this stored edit.
        route.task_set[0].building.meteringpoint_set[1].updatedLocal = "Изменено: 16.12.2026 10:00:00"
        PreferenceHelper.changeRoutePreference(route, session.app)
        val activity = session.open()
        refresh(activity)
        waitFor("the refusal") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(latestAlert().message.startsWith("Есть неотправленные маршруты"))
        // The refusal names the edited point, so the test expects that point's label in the
        // message.
        assertTrue(latestAlert().message.contains("Point: Кв. 14"))
        waitFor("the stored routes") { activity.findViewById<RecyclerView>(R.id.rvRoutes).adapter!!.itemCount == 2 }
        // Reading the stamp back shows that the stored routes were kept, not replaced by the
        // download.
        assertEquals("Изменено: 16.12.2026 10:00:00", PreferenceHelper.getRoutesFromPreference(session.app)[0].task_set[0].building.meteringpoint_set[1].updatedLocal)
    }

    @Test
    fun unreachableServerShowsTheError() {
        // Stopping the server before the screen opens makes the download fail. The app must then
        // show its alert titled Ошибка and store no routes.
        session.server.stop()
        val activity = session.open()
        refresh(activity)
        waitFor("the error") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("Ошибка", latestAlert().title)
        assertTrue(PreferenceHelper.getRoutesFromPreference(session.app).isEmpty())
    }
}
