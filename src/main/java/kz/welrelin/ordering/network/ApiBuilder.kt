package kz.welrelin.ordering.network

import android.content.Context
import java.util.concurrent.TimeUnit
import kz.welrelin.ordering.utils.PreferenceHelper
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The context must not be null, because init force-unwraps it and throws otherwise.
 */
class ApiBuilder(context: Context?) {
    val apiUrl = "api.example"
    var BASE_URL_ADRESS = "https://" + apiUrl
    var BASE_URL = "$BASE_URL_ADRESS/rest/"

    private lateinit var retrofit: Retrofit
    lateinit var api: API
        private set

    init {
        // the first build is the same as a rebuild, so the two clients cannot drift apart
        updateApi(context!!)
    }

    /**
     * Call this after the stored URL changes. Callers still holding the previous api instance keep
     * using the old base URL.
     */
    fun updateApi(context: Context) {
        // A stored URL replaces the default. It must end in "/", or Retrofit's baseUrl throws.
        PreferenceHelper.getUrl(context)?.let {
            BASE_URL = it
        }

        val logger = HttpLoggingInterceptor()
        // headers only: the bodies carry the password and the token
        logger.level = HttpLoggingInterceptor.Level.HEADERS
        // keep the auth token out of the log
        logger.redactHeader("Authorization")

        val client = OkHttpClient.Builder()
            .addInterceptor(logger)
            .writeTimeout(5, TimeUnit.MINUTES)
            .readTimeout(5,TimeUnit.MINUTES)
            .build()

        retrofit = Retrofit
            .Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()

        api = retrofit.create(API::class.java)
    }
}
