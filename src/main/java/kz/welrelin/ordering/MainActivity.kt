/*
 * Login screen built on Mosby MVI: the presenter reads credentials from authIntent and pushes
 * LoginState values to render. Tapping btnEnter hides the error, shows the progress bar and emits
 * the typed username and password into a BehaviorSubject. Render then either opens
 * LoggedInActivity or shows the error text. A second button switches the API address stored
 * through PreferenceHelper.
 */
package kz.welrelin.ordering

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.material.snackbar.Snackbar
import com.hannesdorfmann.mosby3.mvi.MviActivity
import com.yandex.mapkit.MapKitFactory

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

import kz.welrelin.ordering.model.LoginData
import kz.welrelin.ordering.presenter.LoginPresenter
import kz.welrelin.ordering.state.LoginState
import kz.welrelin.ordering.utils.PreferenceHelper
import kz.welrelin.ordering.view.LoginView

class MainActivity : MviActivity<LoginView, LoginPresenter>(),
    LoginView {
    /**
     * A BehaviorSubject replays its latest LoginData to a new subscriber, so the presenter gets
     * the last emitted value when it subscribes.
     */
    lateinit var login: BehaviorSubject<LoginData>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MapKitFactory.setApiKey("YOUR_MAPKIT_API_KEY")
        setContentView(R.layout.activity_main)
        login = BehaviorSubject.create()
        findViewById<Button>(R.id.btnEnter).setOnClickListener {
            findViewById<TextView>(R.id.tvError).visibility = View.GONE
            findViewById<ProgressBar>(R.id.pb_load).visibility = View.VISIBLE
            login.onNext(
                LoginData(
                    findViewById<EditText>(R.id.etUsername).text.toString(),
                    findViewById<EditText>(R.id.etPassword).text.toString()
                )
            )
        }
        // Seeds the subject with empty credentials, which is what a subscriber sees first if
        // btnEnter was never tapped.
        login.onNext(
            LoginData(
                "",
                ""
            )
        )
        findViewById<Button>(R.id.btnApi).setOnClickListener {
            // The !! throws if isSecond returns null. Each click flips the stored flag: when it is
            // true, App.api.apiUrl is saved with false, otherwise the fixed host is saved with
            // true; updateApi runs after each save.
            if (PreferenceHelper.isSecond(this)!!) {
                PreferenceHelper.saveUrl(App.api.apiUrl, false, this)
                App.api.updateApi(this)
                Snackbar.make(findViewById<Button>(R.id.btnApi), App.api.apiUrl, Snackbar.LENGTH_SHORT).show()
            } else {
                PreferenceHelper.saveUrl("api.service.example", true, this)
                App.api.updateApi(this)
                Snackbar.make(findViewById<Button>(R.id.btnApi), "api.service.example", Snackbar.LENGTH_SHORT).show()
            }
        }
    }

    override fun createPresenter(): LoginPresenter {
        return LoginPresenter(applicationContext)
    }

    override fun authIntent(): Observable<LoginData> {
        return login
    }

    override fun render(state: LoginState) {
        // Wrapped in runOnUiThread because states may arrive off the main thread; states other
        // than these two are ignored.
        runOnUiThread {
            when (state) {
                is LoginState.LoggedIn -> {
                    PreferenceHelper.getUsername(applicationContext)?.let {
                        PreferenceHelper.savePrefName(
                            it,
                            applicationContext
                        )
                    }
                    findViewById<ProgressBar>(R.id.pb_load).visibility = View.GONE
                    val myIntent = Intent(this, LoggedInActivity::class.java)
                    this.startActivity(myIntent)
                    // Finishing keeps back from LoggedInActivity from returning to the login form.
                    this.finish()
                }
                is LoginState.ErrorState -> {
                    findViewById<ProgressBar>(R.id.pb_load).visibility = View.GONE
                    // The error text stays visible until the next btnEnter click hides it.
                    findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                }
            }
        }
    }
}
