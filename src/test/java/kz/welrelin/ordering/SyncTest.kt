/*
 * Tests the synchronization and settings screens that are reached from the navigation drawer of
 * LoggedInActivity, with the inspector logged in against the stub server. open runs the drawer
 * menu action for an item id, then idles the main looper so navigation has happened before any
 * view is looked up. Sync buttons finish their work later, so they are checked with waitFor on
 * stored preferences or on the update-time and error texts. The settings save is checked straight
 * after its click.
 */
package kz.welrelin.ordering

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.navigation.NavigationView
import kz.welrelin.ordering.network.ApiBuilder
import kz.welrelin.ordering.utils.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncTest : SessionTest() {
    /**
     * performIdentifierAction acts as a tap on the menu item, and idle runs whatever that queued
     * on the main looper.
     */
    private fun open(item: Int) = session.open().apply {
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        idle()
    }

    private fun LoggedInActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun dictionariesButtonStoresTheFiveDictionaries() {
        val activity = open(R.id.synchFragment)
        // The label starts with no update time, and the later waits treat any other text as the
        // sign that the sync finished.
        assertEquals("Последнее обновление : нет", activity.text(R.id.tv_dict_update))
        activity.findViewById<MaterialButton>(R.id.btn_dict).performClick()
        // The stored dictionary and the label are awaited one after the other, because the
        // assertions below need both.
        waitFor("the dictionaries") { PreferenceHelper.getDictViolation(session.app).isNotEmpty() }
        waitFor("the update time") { activity.text(R.id.tv_dict_update) != "Последнее обновление : нет" }
        // The violation dictionary is already known to be non-empty. The other four are compared
        // by size in this order: accounting, typical, customer type, sealing place.
        assertEquals(listOf(2, 3, 2, 2), listOf(PreferenceHelper.getDictAccounting(session.app), PreferenceHelper.getDictTypical(session.app),
            PreferenceHelper.getDictCustomerType(session.app), PreferenceHelper.getDictSealingPlace(session.app)).map { it.size })
        // On success the error text is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById<TextView>(R.id.tv_error_dict).visibility)
    }

    @Test
    fun failingServerShowsTheDictionaryError() {
        // With the server stopped before the screen opens, the click can only fail. The test
        // passes once the dictionary error becomes visible, and waitFor fails it after 15 seconds.
        session.server.stop()
        val activity = open(R.id.synchFragment)
        activity.findViewById<MaterialButton>(R.id.btn_dict).performClick()
        waitFor("the error") { activity.findViewById<TextView>(R.id.tv_error_dict).visibility == View.VISIBLE }
    }

    @Test
    fun routesButtonStoresTheRoutes() {
        val activity = open(R.id.synchFragment)
        activity.findViewById<MaterialButton>(R.id.btn_route).performClick()
        waitFor("the update time") { activity.text(R.id.tv_route_update) != "Последнее обновление : нет" }
        assertEquals(listOf(101, 102), PreferenceHelper.getRoutesFromPreference(session.app).map { it.id })
        assertEquals(View.INVISIBLE, activity.findViewById<TextView>(R.id.tv_error_route).visibility)
    }

    @Test
    fun unsentEditsRefuseTheRouteSync() {
        session.loadRoutes()
        val route = PreferenceHelper.getRoutesFromPreference(session.app)[1]
        // The second stored route gets a local edit plus a marker in send_info, so the test can
        // tell whether the sync overwrote the stored route.
        route.task_set[0].building.meteringpoint_set[0].updatedLocal = "Изменено: 16.12.2026 10:00:00"
        route.task_set[0].send_info = "before"
        PreferenceHelper.changeRoutePreference(route, session.app)
        val activity = open(R.id.synchFragment)
        activity.findViewById<MaterialButton>(R.id.btn_route).performClick()
        waitFor("the error") { activity.findViewById<TextView>(R.id.tv_error_route).visibility == View.VISIBLE }
        // The marker survives and the label still says нет, so the refused sync neither stored
        // routes nor recorded a time.
        assertEquals("before", PreferenceHelper.getRoutesFromPreference(session.app)[1].task_set[0].send_info)
        assertEquals("Последнее обновление : нет", activity.text(R.id.tv_route_update))
    }

    @Test
    fun settingsShowAndSaveTheAddressAndPort() {
        // saveUrl is called with true here, and isSecond is expected to read true after the screen
        // saves.
        PreferenceHelper.saveUrl("api.service.example", true, session.app)
        PreferenceHelper.savePort("8443", session.app)
        val activity = open(R.id.settingsFragment)
        assertEquals("api.service.example", activity.text(R.id.edt_connection_adress))
        assertEquals("8443", activity.text(R.id.edt_port))

        activity.findViewById<EditText>(R.id.edt_connection_adress).setText("meters.example")
        activity.findViewById<EditText>(R.id.edt_port).setText("9443")
        activity.findViewById<MaterialButton>(R.id.btn_save).performClick()
        assertEquals("meters.example", PreferenceHelper.getBaseUrl(session.app))
        assertEquals("9443", PreferenceHelper.getBasePort(session.app))
        assertEquals(true, PreferenceHelper.isSecond(session.app))
        assertEquals("https://meters.example:9443/rest/", App.api.BASE_URL)

        activity.findViewById<EditText>(R.id.edt_connection_adress).setText("")
        activity.findViewById<MaterialButton>(R.id.btn_save).performClick()
        assertEquals("https:///rest/", ApiBuilder(session.app).BASE_URL)
    }
}
