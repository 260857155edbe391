package kz.welrelin.ordering

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs what the main looper holds, such as a fragment transaction that navigation posted. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the app's background work makes [done] true. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}
