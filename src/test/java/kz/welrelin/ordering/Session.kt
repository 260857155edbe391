package kz.welrelin.ordering

import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import kz.welrelin.ordering.stub.StubServer
import kz.welrelin.ordering.utils.PreferenceHelper
import kz.welrelin.ordering.utils.getRouteFromServerAPI
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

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

    fun open(): LoggedInActivity = Robolectric.buildActivity(LoggedInActivity::class.java).setup().get()
}

fun LoggedInActivity.navHost() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

fun LoggedInActivity.destination() = idle().let { navHost() }.navController.currentDestination!!.id

@Suppress("UNCHECKED_CAST")
fun <T : Fragment> LoggedInActivity.screen(): T = idle().let { navHost() }.childFragmentManager.primaryNavigationFragment as T

/** The row at [position], once the list has laid it out. */
fun RecyclerView.row(position: Int): View {
    waitFor("row $position") {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        findViewHolderForAdapterPosition(position) != null
    }
    return findViewHolderForAdapterPosition(position)!!.itemView
}
