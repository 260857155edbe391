/*
 * Robolectric tests of the login screen against a StubServer, which is started and connected to
 * the application before each test and stopped after it. logIn builds MainActivity, fills the two
 * fields and presses Enter. The tests cover a good login that stores the token and user and starts
 * LoggedInActivity, a wrong password, a saved user that needs no server, and the button that
 * switches the API address and rebuilds App.api.
 */
package kz.welrelin.ordering

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kz.welrelin.ordering.network.ApiBuilder
import kz.welrelin.ordering.stub.StubServer
import kz.welrelin.ordering.utils.PreferenceHelper
import org.junit.After
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer

    @Before
    fun startServer() {
        // The server is connected before any activity is built, so every request in the test
        // reaches it.
        server = StubServer().start()
        server.connect(app)
    }

    @After
    fun stopServer() = server.stop()

    private fun logIn(user: String, password: String): MainActivity {
        // setup() takes the activity through create, start and resume, so its views are ready to
        // fill.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etUsername).setText(user)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<Button>(R.id.btnEnter).performClick()
        return activity
    }

    @Test
    fun goodCredentialsStoreTokenAndOpenTheDrawerScreen() {
        val log = StringBuilder()
        // A java.util.logging handler that collects every message published to the
        // OkHttpClient-named logger, so the test can check what the client wrote.
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { log.append(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(handler)
        val activity = logIn("inspector", "secret")
        // peekNextStartedActivity does not consume the intent, so nextStartedActivity below still
        // finds it.
        waitFor("LoggedInActivity") { shadowOf(activity).peekNextStartedActivity() != null }
        // Removed once the call is done, so later tests do not keep appending to this log.
        Logger.getLogger(OkHttpClient::class.java.name).removeHandler(handler)
        // the client logs the call, but neither the password nor the token
        assertTrue(log.contains("token/"))
        assertFalse(log.contains("secret") || log.contains("9f1c2a7e"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LoggedInActivity::class.java.name, intent.component!!.className)
        assertEquals("9f1c2a7e-inspector", PreferenceHelper.getToken(app))
        assertEquals("inspector", PreferenceHelper.getUsername(app))

        // Starting LoggedInActivity from the captured intent checks that the next screen shows the
        // user just stored.
        val loggedIn = Robolectric.buildActivity(LoggedInActivity::class.java, intent).setup().get()
        assertEquals("inspector", loggedIn.findViewById<TextView>(R.id.tv_username).text.toString())
    }

    @Test
    fun wrongPasswordShowsTheError() {
        val activity = logIn("inspector", "wrong")
        waitFor("the error") { activity.findViewById<TextView>(R.id.tvError).visibility == View.VISIBLE }
        // After a failed login the progress bar is hidden again, no token is stored and no
        // activity is started.
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.pb_load).visibility)
        assertNull(PreferenceHelper.getToken(app))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun savedLoginSkipsTheNetwork() {
        // The user is saved and the server stopped, so reaching LoggedInActivity shows that no
        // login request was needed.
        PreferenceHelper.saveUser("inspector", app)
        server.stop()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("LoggedInActivity") { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(LoggedInActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun apiButtonFlipsTheFlagAndRebuildsTheClient() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.btnApi)
        // Each click flips isSecond and stores the matching URL, and App.api is rebuilt with it.
        button.performClick()
        assertEquals(true, PreferenceHelper.isSecond(app))
        assertEquals("https://api.service.example/rest/", PreferenceHelper.getUrl(app))
        assertEquals("https://api.service.example/rest/", App.api.BASE_URL)
        // the rebuilt client keeps the five-minute timeouts that long uploads need
        val retrofit = ApiBuilder::class.java.getDeclaredField("retrofit").apply { isAccessible = true }.get(App.api) as Retrofit
        // 300000 ms is five minutes, for both reading and writing.
        assertEquals(300000, (retrofit.callFactory() as OkHttpClient).readTimeoutMillis())
        assertEquals(300000, (retrofit.callFactory() as OkHttpClient).writeTimeoutMillis())
        // A second click flips the flag back and restores the other URL.
        button.performClick()
        assertEquals(false, PreferenceHelper.isSecond(app))
        assertEquals("https://api.example/rest/", App.api.BASE_URL)
    }
}
