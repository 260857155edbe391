/*
 * Declares the Retrofit endpoints the app calls: a token login, route downloads and uploads,
 * status and meter-reading updates, photo uploads and lookup lists. Each method only returns an
 * unstarted Call, which the caller must execute or enqueue once. Paths are relative and resolve
 * against the Retrofit base URL. Each caller passes the Authorization header, and a null value
 * leaves the header out.
 */
package kz.welrelin.ordering.network

import kz.welrelin.ordering.model.MeteringValueViolation
import kz.welrelin.ordering.model.Routes
import kz.welrelin.ordering.network.models.AuthResponse
import kz.welrelin.ordering.network.models.Dict
import kz.welrelin.ordering.network.models.Status
import kz.welrelin.ordering.network.models.User
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path

interface API {

    /**
     * Posts the User as a JSON body and decodes the reply into AuthResponse; it is the only call
     * here without an Authorization parameter.
     */
    @POST("token/")
    fun auth(@Body request: User): Call<AuthResponse>


    /**
     * Returns the raw body, so the caller parses the route data itself.
     */
    @GET("proc/mode/routes/route_id/{id}/")
    fun getRoutesFromServer(
        @Header("Authorization") access_token: String?,
        @Path("id") id: Int
    ): Call<ResponseBody>



    /**
     * Sends the Status body as JSON for this route id and returns the reply unparsed.
     */
    @PUT("routes/{route_id}/update/")
    fun putRouteStatus(
        @Header("Authorization") access_token: String?,
        @Path("route_id") id: Int,
        @Body statusRequest: Status
    ): Call<ResponseBody>

    /**
     * Works the same way as putRouteStatus, but for a task id.
     */
    @PUT("task/{task_id}/update/")
    fun putTaskStatus(
        @Header("Authorization") access_token: String?,
        @Path("task_id") id: Int,
        @Body statusRequest: Status
    ): Call<ResponseBody>

    /**
     * Sends one reading as multipart fields, each named by its annotation; null parts are left
     * out. The photo part has no annotation name, so it must be built with its own.
     */
    @Multipart
    @PUT("metering_value/{id}/update/")
    fun putMeteringValue(
        @Header("Authorization") access_token: String?,
        @Path("id") id: Int,
        @Part("value") value: RequestBody,
        @Part("reading_datetime") reading_datetime: RequestBody?,
        @Part("comment") comment: RequestBody?,
        @Part("latitude") latitude: RequestBody?,
        @Part("longitude") longitude: RequestBody?,
        @Part photo: MultipartBody.Part?,
        @Part("check_needed") check_needed: RequestBody,
        @Part("typical_situation") typical_situation: RequestBody?,
        @Part("status_id") statusId: RequestBody?,
        @Part("seal_number") seal_number: RequestBody?,
        @Part("organization_act_number") organization_act_number: RequestBody?,
        @Part("consumer_act_number") consumer_act_number: RequestBody?,
        @Part("place_of_installation_seal_id") place_of_installation_seal: RequestBody?,
        @Part("status_id") status_id: RequestBody?,
        @Part("date_of_drawing_act") date_of_drawing_act: RequestBody?,
        @Part("date_of_drawing_act_consumer") date_of_drawing_act_consumer: RequestBody?
    ): Call<ResponseBody>

    /**
     * Sends the whole list as one JSON array for this metering value.
     */
    @PUT("metering_value_violation/{meteringvalue_id}/update/")
    fun putMeteringValueViolation(
        @Header("Authorization") access_token: String?,
        @Path("meteringvalue_id") id: Int,
        @Body metering_value_violation: List<MeteringValueViolation>
    ): Call<ResponseBody>


    /**
     * Routes is not a RequestBody, so the converter serialises it into the route part.
     */
    @Multipart
    @POST("proc/mode/save/")
    fun putRoute(
        @Header("Authorization") access_token: String?,
        @Part("route") routes: Routes
    ): Call<ResponseBody>

    /**
     * Each list element becomes its own part, so each needs its own field name.
     */
    @Multipart
    @POST("proc/mode/save-photo/")
    fun putRoutePhoto(
        @Header("Authorization") access_token: String?,
        @Part routes: List<MultipartBody.Part>
    ): Call<ResponseBody>



    /**
     * Uploads only the photo; a null photo sends no part.
     */
    @Multipart
    @PUT("metering_value/{id}/upload/")
    fun putPhoto(
        @Header("Authorization") access_token: String?,
        @Path("id") id: Int,
        @Part photo: MultipartBody.Part?
    ): Call<ResponseBody>

    /**
     * These lookup calls return id and name pairs that the converter decodes into Dict.
     */
    @GET("proc/mode/violation/")
    fun getViolation(@Header("Authorization") access_token: String?): Call<List<Dict>>

    @GET("proc/mode/sealingplace/")
    fun getSealingPlace(@Header("Authorization") access_token: String?): Call<List<Dict>>

    @GET("proc/mode/accountingtype/")
    fun getAccountingType(@Header("Authorization") access_token: String?): Call<List<Dict>>


    @GET("proc/mode/customertype/")
    fun getCustomerType(@Header("Authorization") access_token: String?): Call<List<Dict>>

    @GET("proc/mode/typicalsituation/")
    fun getTypicalSituation(@Header("Authorization") access_token: String?): Call<List<Dict>>

}
