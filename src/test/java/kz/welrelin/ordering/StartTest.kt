/*
 * Launches MainActivity on Robolectric, with no stub server or session, and checks the login
 * screen's first state. The application object must be App, the username field visible and the
 * error text gone.
 */
package kz.welrelin.ordering

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun loginScreenShowsItsFields() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.etUsername).visibility)
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.tvError).visibility)
    }
}
