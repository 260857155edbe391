/*
 * Top-level helpers that check network connectivity, order metering points numerically by
 * apartment number, and fetch a route's data from the server through Gson parsing.
 */
package kz.welrelin.ordering.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kz.welrelin.ordering.App
import kz.welrelin.ordering.model.MeteringPoint
import kz.welrelin.ordering.model.Routes

fun isConnect(ctx: Context): Boolean {
    val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork:NetworkInfo? = connectivityManager.activeNetworkInfo
    return activeNetwork != null && activeNetwork.isConnectedOrConnecting
}

/**
 * Slash becomes a dot, then everything except dots, slashes and digits is stripped, so "12/3a"
 * gives 12.3; an empty result gives 0.0, and a null apt_number throws.
 */
fun extractInt(s: MeteringPoint): Double {
    val num = s.apt_number!!.replace("/", ".").replace("[^\\.-0123456789]".toRegex(), "")
    return if (num.isEmpty()) 0.0 else java.lang.Double.parseDouble(num)
}

private fun sortMeteringPoints(mPoints: List<MeteringPoint>): List<MeteringPoint>{
    val comparator = Comparator<MeteringPoint> {x, y ->
         extractInt(x).compareTo(extractInt(y))
    }
    return mPoints.sortedWith(comparator)
}

fun getRouteFromServerAPI(ctx: Context, routeId: Int): List<Routes> {
    // execute() blocks the calling thread; only HTTP 200 with a body is parsed, and otherwise the
    // thrown message is the response text.
    val el = App.api.api.getRoutesFromServer("Token ${PreferenceHelper.getToken(ctx)}",routeId).execute()
    if (el.code() == 200 && el.body() != null) {
        val dataJSON = el.body()!!.string()
        return Gson().fromJson(dataJSON,object : TypeToken<List<Routes>>(){}.type)
    }
    // on error responses the server's message is in the error body
    throw Exception((el.body() ?: el.errorBody())?.string() ?: "")
}
