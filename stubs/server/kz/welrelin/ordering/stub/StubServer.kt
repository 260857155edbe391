// Stand-in for the app's REST server, which does not exist here: serves the endpoints that the app
// calls (token/, routes, the five dictionaries, save/ and save-photo/) from data.json beside this
// file, on 127.0.0.1 at a free port, through okhttp's MockWebServer.
package kz.welrelin.ordering.stub

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.net.InetAddress
import kz.welrelin.ordering.App
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StubServer(dataFile: File = File("stubs/server/data.json")) : Dispatcher() {
    private val data = JsonParser().parse(dataFile.readText()).asJsonObject
    private val server = MockWebServer()

    /** Photos received by save-photo/, by file name. */
    val photos = mutableMapOf<String, ByteArray>()

    /** Routes received by save/, newest last. */
    val savedRoutes = mutableListOf<JsonObject>()

    /** When set, save/ answers this status with its text instead of saving. */
    var saveError: Pair<Int, String>? = null

    /** The base URL the app is to be pointed at. */
    val url: String get() = "http://127.0.0.1:${server.port}/rest/"

    fun start(): StubServer {
        server.setDispatcher(this)
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun stop() = server.shutdown()

    /** Points the app at this server through its own setting: the stored URL, then a new client. */
    fun connect(context: Context) {
        context.getSharedPreferences("ORDERING", Context.MODE_PRIVATE).edit().putString("BASE_URL", url).commit()
        App.api.updateApi(context)
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.substringAfter("/rest/").substringBefore("?")
        if (path == "token/") return token(request)
        val user = data["users"].asJsonArray.map { it.asJsonObject }
            .find { "Token " + it["token"].asString == request.getHeader("Authorization") }
            ?: return json(401, """{"detail":"Учетные данные не были предоставлены."}""")
        val dictionaries = data["dictionaries"].asJsonObject
        val name = path.removePrefix("proc/mode/").trimEnd('/')
        return when {
            name.startsWith("routes/route_id/") -> routes(user["id"].asInt, name.substringAfterLast('/').toInt())
            name == "save" -> save(request)
            name == "save-photo" -> savePhoto(request)
            dictionaries.has(name) -> json(200, dictionaries[name].toString())
            else -> json(404, """{"detail":"Страница не найдена."}""")
        }
    }

    private fun token(request: RecordedRequest): MockResponse {
        val body = JsonParser().parse(request.body.readUtf8()).asJsonObject
        val user = data["users"].asJsonArray.map { it.asJsonObject }.find {
            it["username"].asString == body["username"]?.asString && it["password"].asString == body["password"]?.asString
        } ?: return json(400, """{"non_field_errors":["Невозможно войти с предоставленными учетными данными."]}""")
        return json(200, JsonObject().apply { addProperty("token", user["token"].asString) }.toString())
    }

    private fun routes(userId: Int, routeId: Int): MockResponse {
        val routes = JsonArray()
        data["routes"].asJsonArray.map { it.asJsonObject }
            .filter { it["controller"].asInt == userId && (routeId == 0 || it["id"].asInt == routeId) }
            .forEach { routes.add(it) }
        return json(200, routes.toString())
    }

    /** Keeps the route sent and answers, for each of its metering values, whether it is accepted. */
    private fun save(request: RecordedRequest): MockResponse {
        saveError?.let { return json(it.first, it.second) }
        val part = parts(request).find { it.name == "route" } ?: return json(400, """{"detail":"Нет маршрута."}""")
        val route = JsonParser().parse(String(part.body, Charsets.UTF_8)).asJsonObject
        savedRoutes.add(route)
        val stored = data["routes"].asJsonArray
        (0 until stored.size()).find { stored[it].asJsonObject["id"].asInt == route["id"].asInt }?.let { stored.set(it, route) }
        val situations = data["dictionaries"].asJsonObject["typicalsituation"].asJsonArray.map { it.asJsonObject["name"].asString }
        val results = JsonArray()
        for (task in route["task_set"].asJsonArray) for (element in task.asJsonObject["meteringvalue_set"].asJsonArray) {
            val value = element.asJsonObject
            val accepted = value["value"].asString.isNotBlank() || value["typical_situation"].asString in situations
            results.add(JsonObject().apply {
                addProperty("meteringvalue_id", value["id"].asInt)
                addProperty("meteringpoint_id", value["metering_point"].asInt)
                addProperty("result", accepted)
                addProperty("error", if (accepted) null else "Нет показания и типичной ситуации")
                addProperty("value", if (accepted) "Принято сервером" else null)
            })
        }
        return json(200, results.toString())
    }

    private fun savePhoto(request: RecordedRequest): MockResponse {
        val files = parts(request).filter { it.name == "photo[]" && it.fileName != null }
        files.forEach { photos[it.fileName!!] = it.body }
        return json(200, """{"saved":${files.size}}""")
    }

    private class Part(val name: String?, val fileName: String?, val body: ByteArray)

    /** Splits a multipart/form-data body into its parts. */
    private fun parts(request: RecordedRequest): List<Part> {
        val boundary = "--" + (request.getHeader("Content-Type") ?: "").substringAfter("boundary=", "")
        // ISO-8859-1 keeps one char per byte, so binary parts come back unchanged
        val body = String(request.body.readByteArray(), Charsets.ISO_8859_1)
        return body.split(boundary).drop(1).dropLast(1).map { raw ->
            val headers = raw.substringBefore("\r\n\r\n")
            val content = raw.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            Part(
                Regex("""name="([^"]*)"""").find(headers)?.groupValues?.get(1),
                Regex("""filename="([^"]*)"""").find(headers)?.groupValues?.get(1),
                content.toByteArray(Charsets.ISO_8859_1)
            )
        }
    }

    private fun json(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)
}
