package kz.welrelin.ordering

import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import kz.welrelin.ordering.stub.StubServer
import kz.welrelin.ordering.utils.PreferenceHelper
import kz.welrelin.ordering.utils.getRouteFromServerAPI
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The stub server with the inspector logged in, as MainActivity leaves the app after a login. */
class Session {
    val app = RuntimeEnvironment.getApplication()
    val server = StubServer().start()

    init {
        server.connect(app)
        PreferenceHelper.saveToken("9f1c2a7e-inspector", app)
        PreferenceHelper.saveUser("inspector", app)
        PreferenceHelper.savePrefName("inspector", app)
    }

    /** Stores the inspector's routes the way the route refresh does. */
    fun loadRoutes() = PreferenceHelper.saveRoutesToPreference(getRouteFromServerAPI(app, 0), app)

    /** Stores the dictionaries the readings screens use, as the dictionary sync does. */
    fun loadDictionaries() {
        val token = "Token " + PreferenceHelper.getToken(app)
        PreferenceHelper.saveDictTypical(App.api.api.getTypicalSituation(token).execute().body()!!, app)
        PreferenceHelper.saveDictViolation(App.api.api.getViolation(token).execute().body()!!, app)
        PreferenceHelper.saveDictCustomerType(App.api.api.getCustomerType(token).execute().body()!!, app)
    }

    private val opened = mutableListOf<ActivityController<LoggedInActivity>>()

    fun open(): LoggedInActivity = Robolectric.buildActivity(LoggedInActivity::class.java).also { opened.add(it) }.setup().get()

    /** Ends the screens this test opened, so that none of them lays out during the next test. */
    fun close() {
        idle()
        opened.forEach { it.pause().stop().destroy() }
        server.stop()
    }

    /** Opens the tasks of the stored route at [route] by tapping it in the routes list. */
    fun openRoute(route: Int = 0): LoggedInActivity = open().apply {
        findViewById<RecyclerView>(R.id.rvRoutes).row(route).findViewById<View>(R.id.lvRoute).performClick()
        idle()
    }

    /** Opens the metering points of the route's task at [task]. */
    fun openPoints(task: Int, route: Int = 0): LoggedInActivity = openRoute(route).apply {
        findViewById<RecyclerView>(R.id.rvHouses).row(task).performClick()
        waitFor("the points") { findViewById<RecyclerView>(R.id.rv_meteringpoints)?.adapter != null }
    }

    /** Opens the readings of the point at [point] in the task's list. */
    fun openMeter(task: Int, point: Int): LoggedInActivity = openPoints(task).apply {
        findViewById<RecyclerView>(R.id.rv_meteringpoints).row(point).performClick()
        idle()
    }
}

fun LoggedInActivity.navHost() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

fun LoggedInActivity.destination() = idle().let { navHost() }.navController.currentDestination!!.id

@Suppress("UNCHECKED_CAST")
fun <T : Fragment> LoggedInActivity.screen(): T = idle().let { navHost() }.childFragmentManager.primaryNavigationFragment as T

/** A test with the inspector logged in against the stub server. */
@RunWith(RobolectricTestRunner::class)
abstract class SessionTest {
    val session = Session()

    @After
    fun close() = session.close()
}

/** The row at [position], once the list has laid it out. */
fun RecyclerView.row(position: Int): View {
    waitFor("row $position") {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        findViewHolderForAdapterPosition(position) != null
    }
    return findViewHolderForAdapterPosition(position)!!.itemView
}
