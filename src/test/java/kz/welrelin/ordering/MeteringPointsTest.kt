/*
 * Robolectric tests of the metering points list for a task, on the session's stored routes.
 * shown() reads the point ids from the adapter, and press() clicks Find or Clear and waits for the
 * progress bar to hide. The tests cover the row texts and the tap that opens a point, the search
 * fields and how they combine, the server-result text, the Next button, and deleting a point by
 * long press. The tap and Next results are read from the shared Common.meterId.
 */
package kz.welrelin.ordering

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import kz.welrelin.ordering.adapter.MeteringPointsAdapter
import kz.welrelin.ordering.utils.Common
import kz.welrelin.ordering.utils.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class MeteringPointsTest : SessionTest() {
    @Before
    fun load() = session.loadRoutes()

    /**
     * Reads the adapter's items rather than views, so it gives the whole filtered list, including
     * rows that are not laid out.
     */
    private fun LoggedInActivity.shown() =
        (findViewById<RecyclerView>(R.id.rv_meteringpoints).adapter as MeteringPointsAdapter).items.map { it.id }

    /** Presses Find or Clear and gives the points listed once the search ends. */
    private fun LoggedInActivity.press(button: Int): List<Int> {
        findViewById<MaterialButton>(button).performClick()
        // The search runs asynchronously behind the progress bar, so the list is read only after
        // the bar is GONE.
        waitFor("the search") { findViewById<ProgressBar>(R.id.loading).visibility == View.GONE }
        return shown()
    }

    @Test
    fun listShowsThePointsWithValuesAndATapOpensTheMeterScreen() {
        val activity = session.openPoints(0)
        assertEquals(listOf(7001, 7002, 7003), activity.shown())
        val row = activity.findViewById<RecyclerView>(R.id.rv_meteringpoints).row(1)
        assertEquals("Квартира: 14", row.findViewById<TextView>(R.id.tv_apt_num).text.toString())
        assertEquals("Абонент: Договор 14/2026", row.findViewById<TextView>(R.id.tv_abonent).text.toString())
        // The second point shows the long-time marker; the search test below shows that the first
        // point does not.
        assertEquals(View.VISIBLE, row.findViewById<TextView>(R.id.tv_long_time).visibility)

        val filter = activity.findViewById<LinearLayout>(R.id.ll_filter)
        activity.findViewById<ImageView>(R.id.iv_filter).performClick()
        assertEquals(View.VISIBLE, filter.visibility)
        activity.findViewById<ImageView>(R.id.iv_filter).performClick()
        assertEquals(View.GONE, filter.visibility)

        row.performClick()
        assertEquals(R.id.metersFragment, activity.destination())
        // A tap stores the tapped point's id in Common.meterId before opening the meter screen.
        assertEquals(7002, Common.meterId)
    }

    @Test
    fun findKeepsThePointsMatchingEveryFilledFieldAndClearResets() {
        val activity = session.openPoints(0)
        val fields = listOf(R.id.edt_serial, R.id.edt_id, R.id.edt_dogovor, R.id.edt_name, R.id.search_flat_num)
        fun find(vararg values: String): List<Int> {
            // Each call fills every field, with empty text for missing arguments, so the filters
            // from earlier calls never carry over.
            fields.forEachIndexed { i, id -> activity.findViewById<EditText>(id).setText(values.getOrElse(i) { "" }) }
            return activity.press(R.id.btn_find)
        }
        fun longTime() = activity.findViewById<RecyclerView>(R.id.rv_meteringpoints).row(0).findViewById<TextView>(R.id.tv_long_time).visibility
        // a point whose values are all done (7003) is left out
        assertEquals(listOf(7001, 7002), find())
        // The serial search ignores case, since sn-1003 still finds its point.
        assertEquals(listOf(7002), find("sn-1003"))
        assertEquals(View.VISIBLE, longTime())
        assertEquals(listOf(7002), find("", "ls-0014"))
        assertEquals(listOf(7001), find("", "", "Договор 12"))
        assertEquals(View.GONE, longTime())
        // The contract search is case-sensitive: lower-case договор 12 finds nothing, while
        // Договор 12 found 7001.
        assertEquals(listOf<Int>(), find("", "", "договор 12"))
        assertEquals(listOf(7001, 7002), find("", "", "", "кв. 1"))
        // The flat number matches the whole number: 1 finds nothing, while 12 finds 7001.
        assertEquals(listOf<Int>(), find("", "", "", "", "1"))
        assertEquals(listOf(7001), find("", "", "", "", "12"))
        // Filled fields combine with AND: the first point's serial with flat 14 matches no point.
        assertEquals(listOf<Int>(), find("SN-1001", "", "", "", "14"))

        // Clear empties every field and returns the unfiltered list, which still leaves out the
        // completed point.
        assertEquals(listOf(7001, 7002), activity.press(R.id.btn_clear))
        fields.forEach { assertEquals("", activity.findViewById<EditText>(it).text.toString()) }
    }

    @Test
    fun aPointNotYetSentShowsNoServerResult() {
        // Sets server_result on every point of the first task of route 0 and stores the route.
        fun sent(result: Boolean?) = PreferenceHelper.changeRoutePreference(
            PreferenceHelper.getRoutesFromPreference(session.app)[0].apply { task_set[0].building.meteringpoint_set.forEach { it.server_result = result } }, session.app)
        sent(true)
        val activity = session.openPoints(0)
        fun result() = activity.findViewById<RecyclerView>(R.id.rv_meteringpoints).row(0).findViewById<TextView>(R.id.serverResultMeter).text.toString()
        assertEquals("Успешно отправлен на сервер", result())
        sent(null)
        activity.press(R.id.btn_find)
        // Find rebuilds the rows from the stored route, so the result text disappears once
        // server_result is null.
        assertEquals("", result())
    }

    @Test
    fun nextOpensThePointAfterTheCurrentOneUntilTheLast() {
        val activity = session.openPoints(0)
        // Next takes the point after the current id in stored order (7001, 7002, 7003, 7008), so
        // 7003 leads to 7008 even though 7008 is not in the list.
        Common.meterId = 7003
        activity.findViewById<Button>(R.id.btn_next).performClick()
        assertEquals(R.id.metersFragment, activity.destination())
        assertEquals(7008, Common.meterId)

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(R.id.meteringPointsFragment, activity.destination())
        activity.findViewById<Button>(R.id.btn_next).performClick()
        // On the last point, Next stays on the list and leaves Common.meterId unchanged.
        assertEquals(R.id.meteringPointsFragment, activity.destination())
        assertEquals(7008, Common.meterId)
    }

    @Test
    fun longPressAndYesDeletesThePointAndItsValuesFromTheRouteOnScreen() {
        // the second route holds the first route's points too
        val routes = PreferenceHelper.getRoutesFromPreference(session.app)
        // Route 1 gets route 0's points and values and is stored, so the two routes hold the same
        // points.
        routes[1].task_set[0].building.meteringpoint_set = routes[0].task_set[0].building.meteringpoint_set
        routes[1].task_set[0].meteringvalue_set = routes[0].task_set[0].meteringvalue_set
        PreferenceHelper.changeRoutePreference(routes[1], session.app)
        val activity = session.openPoints(0, route = 1)
        // Long-pressing the second row targets point 7002.
        activity.findViewById<RecyclerView>(R.id.rv_meteringpoints).row(1).performLongClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf(7001, 7003), activity.shown())
        val stored = PreferenceHelper.getRoutesFromPreference(session.app).map { it.task_set[0] }
        // The point and its values are removed only from route 1, the route on screen; values 9001
        // and 9004 remain.
        assertEquals(listOf(7001, 7003, 7008), stored[1].building.meteringpoint_set.map { it.id })
        assertEquals(listOf(9001, 9004), stored[1].meteringvalue_set.map { it.id })
        // Route 0 still holds all four points.
        assertEquals(listOf(7001, 7002, 7003, 7008), stored[0].building.meteringpoint_set.map { it.id })
        // Clear and Find list the stored points, without the deleted one
        assertEquals(listOf(7001), activity.press(R.id.btn_clear))
        assertEquals(listOf(7001), activity.press(R.id.btn_find))
    }
}
