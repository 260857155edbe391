// The start: `mvn -q test -Dtest=StartApp` starts the stub server, points the app at it through its
// stored URL, launches MainActivity on Robolectric as a user starts it and prints what it shows.
package kz.welrelin.ordering.stub

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kz.welrelin.ordering.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = StubServer().start()
        server.connect(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Server: ${server.url}\nScreen of ${activity.javaClass.simpleName}:")
        print(activity.window.decorView)
        server.stop()
    }

    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) println("  ${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
