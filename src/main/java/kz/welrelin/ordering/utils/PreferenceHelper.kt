/*
 * Persists app settings and cached server data in Android SharedPreferences. Connection settings
 * and the token go in the ORDERING file, and the login name and per-user file name go in GENERAL.
 * Routes, dictionaries and update stamps go in a per-user file whose name getPrefName reads from
 * GENERAL. Lists are stored as Gson JSON strings and come back as empty lists when nothing is
 * stored, while the set and get operators map a value's Kotlin type onto the matching typed put or
 * get call. Anything that touches the per-user file needs savePrefName to have run first.
 */
package kz.welrelin.ordering.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kz.welrelin.ordering.model.Routes
import kz.welrelin.ordering.network.models.Dict

/**
 *  Singleton used to handle all Preference operations.
 *
 */
object PreferenceHelper {
    // Preferences
    private const val PREF_NAME = ""
    private const val ORDERING = "ORDERING"
    private const val BASE_URL = "BASE_URL"
    private const val BASE_URL_PORT = "BASE_URL_PORT"
    private const val BASE_URL_ADRESS = "BASE_URL_ADRESS"
    private const val ISSECOND = "ISSECOND"
    private const val TOKEN = "TOKEN"
    private const val ROUTES = "ROUTES"
    private const val DICT_TYPICAL_SITUATION = "DICT_TYPICAL_SITUATION"
    private const val DICT_ACCOUNTING_TYPE = "DICT_ACCOUNTING_TYPE"
    private const val DICT_CUSTOMER_TYPE = "DICT_CUSTOMER_TYPE"
    private const val DICT_SEALING_PLACE = "DICT_SEALING_PLACE"
    private const val DICT_VIOLATION = "DICT_VIOLATION"
    private const val LASTUPDATE = "LASTUPDATE"
    private const val LASTDICTUPDATE = "LASTDICTUPDATE"
    private const val GENERAL = "GENERAL"
    private const val IMYA = "IMYA"
    private const val ISNEEDSAVE = "ISNEEDSAVE"
    private const val METER_DATES = "METER_DATES"

    /**
     * One shared Gson instance serializes every list stored here; reads pass a TypeToken so the
     * generic element type survives deserialization.
     */
    private val gson = Gson()

    fun customPrefs(context: Context, name: String): SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Opens an editor, lets the caller fill it and commits with apply, which writes
     * asynchronously; the one-argument signature keeps this.edit() inside resolving to the
     * framework's no-argument edit.
     */
    private inline fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = this.edit()
        operation(editor)
        editor.apply()
    }

    operator fun SharedPreferences.set(key: String, value: Any?) {
        // The nullable String check also matches null, so assigning null stores a null string;
        // every assignment opens its own editor and applies separately.
        when (value) {
            is String? -> edit { it.putString(key, value) }
            is Int -> edit { it.putInt(key, value) }
            is Boolean -> edit { it.putBoolean(key, value) }
            is Float -> edit { it.putFloat(key, value) }
            is Long -> edit { it.putLong(key, value) }
            else -> TODO("Not yet implemented")
        }
    }

    @Suppress("UNCHECKED_CAST")
    inline operator fun <reified T: Any> SharedPreferences.get(key: String, defaultValue: T? = null): T? {
        // Dispatch is on the reified type, so T must be named explicitly, as in get<String>, or
        // inferred from the default value; with no default, an absent Int, Float or Long reads as
        // -1 and an absent Boolean as false, so getLastUpdate returns -1 rather than null before
        // any update is saved.
        return when(T::class) {
            String::class -> getString(key, defaultValue as? String) as T?
            Int::class -> getInt(key, defaultValue as? Int ?: -1) as T?
            Boolean::class -> getBoolean(key, defaultValue as? Boolean ?: false) as T?
            Float::class -> getFloat(key, defaultValue as? Float ?: -1f) as T?
            Long::class -> getLong(key, defaultValue as? Long ?: -1) as T?
            else -> TODO("Not yet implemented")
        }
    }

    //Token
    fun saveToken(token: String, ctx: Context) {
        customPrefs(ctx, ORDERING)[TOKEN] = token
    }

    //Url
    fun saveUrl(adress: String, second: Boolean, ctx: Context) {
        val prefs = customPrefs(ctx, ORDERING)
        prefs[BASE_URL] = "https://$adress/rest/"
        prefs[BASE_URL_ADRESS] = adress
        prefs[ISSECOND] = second
    }

    fun savePort(port: String, ctx: Context) {
        val prefs = customPrefs(ctx, ORDERING)
        prefs[BASE_URL_PORT] = port
        // a typed port goes into the URL that the client reads, when an address is stored too
        if (port.isNotEmpty() && !getBaseUrl(ctx).isNullOrEmpty()) prefs[BASE_URL] = "https://${getBaseUrl(ctx)}:$port/rest/"
    }

    /**
     * The false default makes T Boolean, so an unset flag reads false.
     */
    fun isSecond(ctx: Context) = customPrefs(ctx, ORDERING)[ISSECOND, false]

    //Get Url
    fun getUrl(ctx: Context): String? = customPrefs(ctx, ORDERING)[BASE_URL, null]

    fun getBaseUrl(ctx: Context): String? {
        return customPrefs(ctx, ORDERING)[BASE_URL_ADRESS, null]
    }

    fun getBasePort(ctx: Context): String? {
        return customPrefs(ctx, ORDERING)[BASE_URL_PORT, null]
    }

    //Получаем токен
    fun getToken(ctx: Context): String? = customPrefs(ctx, ORDERING)[TOKEN, null]

    /**
     * Сохраняем маршруты
     */
    fun saveRoutesToPreference(routes: List<Routes>, ctx: Context) {
        //Проверяем сохраненный список маршрутов
        val oldRoutes = getRoutesFromPreference(ctx)

        // Replaces the whole stored list with the new one, and this write happens before
        // setRoutesToMemory is called.
        customPrefs(ctx, getPrefName(ctx))[ROUTES] = gson.toJson(routes)

        //После сохранения обновляем маршруты в памяти
        val common = Common(ctx)
        common.setRoutesToMemory()
    }

    //Нужно найти индекс маршрута в списке
    fun getNewRouteIndex(newRoute: List<Routes>, id: Int): Int {
        // Linear scan returning the first position whose id matches, or -1 when none does or the
        // list is empty.
        for (i in newRoute.indices) {
            if (newRoute[i].id == id) return i
        }
        return -1
    }

    //Поиск ли маршрут в предложенном списке
    fun isAlreadyContainRoute(routes: List<Routes>, id: Int): Boolean {
        // Same scan as getNewRouteIndex, but answering only whether a match exists.
        for (i in routes.indices) {
            if (routes[i].id == id) return true
        }
        return false
    }

    //Сохраняем Справочники
    fun saveDictTypical(dicts: List<Dict>, ctx: Context) {
        // Each dictionary is written as one JSON string under its own key in the per-user file,
        // replacing whatever list was there.
        customPrefs(ctx, getPrefName(ctx))[DICT_TYPICAL_SITUATION] = gson.toJson(dicts)
    }

    fun saveDictAccounting(dicts: List<Dict>, ctx: Context) {
        customPrefs(ctx, getPrefName(ctx))[DICT_ACCOUNTING_TYPE] = gson.toJson(dicts)
    }

    fun saveDictCustomerType(dicts: List<Dict>, ctx: Context) {
        customPrefs(ctx, getPrefName(ctx))[DICT_CUSTOMER_TYPE] = gson.toJson(dicts)
    }

    fun saveDictSealingPlace(dicts: List<Dict>, ctx: Context) {
        customPrefs(ctx, getPrefName(ctx))[DICT_SEALING_PLACE] = gson.toJson(dicts)
    }


    fun saveDictViolation(dicts: List<Dict>, ctx: Context) {
        customPrefs(ctx, getPrefName(ctx))[DICT_VIOLATION] = gson.toJson(dicts)
    }


    /// Сохранение пользователя
    fun saveUser(username: String, ctx: Context) {
        // ISNEEDSAVE and IMYA live in GENERAL, so they can be read before any per-user file name
        // is known.
        val prefs = customPrefs(ctx, GENERAL)
        prefs[ISNEEDSAVE] = true
        prefs[IMYA] = username
    }

    fun savePrefName(username: String, ctx: Context) {
        // For username "user1" the per-user file becomes "ORDER_user1", so each user gets separate
        // routes, dictionaries and update stamps.
        customPrefs(ctx, GENERAL)[PREF_NAME] = "ORDER_$username"
    }

    /**
     * The !! makes this throw a NullPointerException when savePrefName has not stored a name yet,
     * and every per-user read and write goes through here.
     */
    fun getPrefName(ctx: Context): String = customPrefs(ctx, GENERAL).get<String>(PREF_NAME, null)!!


    //Получаем необходимо ли сохранить пользователя
    fun getIsSaved(ctx: Context): Boolean? {
        return customPrefs(ctx, GENERAL)[ISNEEDSAVE, false]
    }

    //Получаем сохраненного пользователя
    fun getUsername(ctx: Context): String? {
        return customPrefs(ctx, GENERAL)[IMYA, null]
    }



    fun changeRoutePreference(route: Routes, ctx: Context) {
        // Loads the stored list, swaps in the route with the same id, writes the whole list back
        // and then calls setRoutesToMemory.
        val routesList = getRoutesFromPreference(ctx).toMutableList()
        val index = routesList.indexOfFirst { it.id==route.id }
        routesList[index] = route
        customPrefs(ctx, getPrefName(ctx))[ROUTES] = gson.toJson(routesList.toList())
        Common(ctx).setRoutesToMemory()
    }

    fun getRoutesFromPreference(ctx: Context): MutableList<Routes> {
        // A missing ROUTES string makes Gson return null, which falls back to an empty list.
        val routeList =
            gson.fromJson<MutableList<Routes>>(customPrefs(ctx, getPrefName(ctx)).get<String>(ROUTES, null), object : TypeToken<List<Routes>>() {}.type) ?: ArrayList()
        // The freshly parsed list replaces Common.memRoutes, so the returned list is the same
        // object that getRoutesFromMem later hands out.
        Common.memRoutes = routeList
        return Common.memRoutes
    }

    /**
     * Получить все маршруты из памяти
     */

    fun getRoutesFromMem(ctx: Context): MutableList<Routes> {
        // Returns the shared list without touching preferences; ctx is not used.
        return Common.memRoutes
    }


    fun getDictTypical(ctx: Context): List<Dict> {
        // Same null-to-empty fallback as routes, here for the typical-situation key; the next four
        // getters differ only in the key they read.
        return gson.fromJson<List<Dict>?>(customPrefs(ctx, getPrefName(ctx)).get<String>(DICT_TYPICAL_SITUATION, null), object : TypeToken<List<Dict>>() {}.type) ?: ArrayList()
    }

    fun getDictAccounting(ctx: Context): List<Dict> {
        return gson.fromJson<List<Dict>?>(customPrefs(ctx, getPrefName(ctx)).get<String>(DICT_ACCOUNTING_TYPE, null), object : TypeToken<List<Dict>>() {}.type) ?: ArrayList()
    }

    fun getDictCustomerType(ctx: Context) : List<Dict>{
        return gson.fromJson<List<Dict>?>(customPrefs(ctx, getPrefName(ctx)).get<String>(DICT_CUSTOMER_TYPE, null), object : TypeToken<List<Dict>>() {}.type) ?: ArrayList()
    }

    fun getDictSealingPlace(ctx: Context) : List<Dict> {
        return gson.fromJson<List<Dict>?>(customPrefs(ctx, getPrefName(ctx)).get<String>(DICT_SEALING_PLACE, null), object : TypeToken<List<Dict>>() {}.type) ?: ArrayList()
    }

    fun getDictViolation(ctx: Context): List<Dict> {
        return gson.fromJson<List<Dict>?>(customPrefs(ctx, getPrefName(ctx)).get<String>(DICT_VIOLATION, null), object : TypeToken<List<Dict>>() {}.type) ?: ArrayList()
    }


    fun setLastUpdate(lastUpdate: Long, ctx: Context) {
        // Stored as a Long in the per-user file, so each user keeps a separate update stamp.
        customPrefs(ctx, getPrefName(ctx))[LASTUPDATE] = lastUpdate
    }

    fun getLastUpdate(ctx: Context): Long? {
        return customPrefs(ctx, getPrefName(ctx))[LASTUPDATE, null]
    }

    //Сохраняем последнее обновление Справочников
    fun setLastDictUpdate(lastDictUpdate: Long, ctx: Context) {
        customPrefs(ctx, getPrefName(ctx))[LASTDICTUPDATE] = lastDictUpdate
    }

    ////Получаем последнее обновления Справочников
    fun getLastDictUpdate(ctx: Context): Long? {
        return customPrefs(ctx, getPrefName(ctx))[LASTDICTUPDATE, null]
    }

    fun clearCache(ctx: Context) {
        // Clears only the GENERAL file: saved name, save flag and per-user file name go, while
        // ORDERING and every per-user file keep their data.
        customPrefs(ctx, GENERAL).edit().clear().apply()
    }
}
