package kz.welrelin.ordering

import android.app.Application
import kz.welrelin.ordering.network.ApiBuilder

/**
 * The application. It builds the one API client that the presenters share; updateApi rebuilds it
 * after the stored URL changes.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        api = ApiBuilder(this)
    }

    companion object {
        lateinit var api: ApiBuilder
    }
}
