/*
 * Robolectric test of the navigation drawer on a logged-in session. It walks the menu items,
 * checks that up navigation is refused while the activity is blocked, and checks that the exit
 * item returns to login and clears the stored user.
 */
package kz.welrelin.ordering

import com.google.android.material.navigation.NavigationView
import kz.welrelin.ordering.utils.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DrawerTest : SessionTest() {
    @Test
    fun itemsOpenTheirScreensAndExitReturnsToLogin() {
        val activity = session.open()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        assertEquals(R.id.routesFragment, activity.destination())
        // Routes comes last, so the loop ends back on the start screen that the blocked check
        // below expects.
        for (item in listOf(R.id.settingsFragment, R.id.synchFragment, R.id.routesFragment)) {
            menu.performIdentifierAction(item, 0)
            assertEquals(item, activity.destination())
        }

        activity.isBlocked = true
        // While isBlocked is set, up navigation reports false and the destination stays the same.
        assertFalse(activity.onSupportNavigateUp())
        assertEquals(R.id.routesFragment, activity.destination())

        menu.performIdentifierAction(R.id.nav_exit, 0)
        // Exit starts MainActivity, finishes this activity and removes the stored username.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertNull(PreferenceHelper.getUsername(session.app))
    }
}
