/*
 * Declares the Retrofit endpoints for login, registration, password change and reset, adding
 * points and fetching app settings. Each method returns a Call that the caller runs or enqueues,
 * and Gson converts the request and response bodies.
 */
package com.sytalio.app.data.service

import com.sytalio.app.data.AddPointsResponse
import com.sytalio.app.data.BasicResponse
import com.sytalio.app.data.InfoDataResponse
import com.sytalio.app.data.LoginResponse
import com.sytalio.app.data.Purchase
import com.sytalio.app.data.UpdatePassRequest
import com.sytalio.app.data.User
import com.sytalio.app.data.UserRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ComersanService {

    @POST("$CONNECTIONS_APP/logIn_a2.php")
    fun logIn(@Body user: UserRequest): Call<LoginResponse>

    @POST("$CONNECTIONS_APP/registro.php")
    fun register(@Body user: User): Call<BasicResponse>

    @POST("$CONNECTIONS_APP/modificar_pass.php")
    fun updatePass(@Body updatePass: UpdatePassRequest): Call<BasicResponse>

    @POST("$CONNECTIONS_APP/restablecer_pass.php")
    fun recoverPass(@Body email: UserRequest): Call<BasicResponse>

    @POST("$CONNECTIONS_APP/add_points2.php")
    fun addPoint(@Body purchase: Purchase): Call<AddPointsResponse>

    @GET("$CONNECTIONS_APP/setting_a.php")
    fun info(): Call<InfoDataResponse>

    companion object {

        // The leading slash makes Retrofit resolve each path from the host root, so any path
        // segment in the base URL is replaced rather than extended.
        const val CONNECTIONS_APP = "/app_comersan/conexionesapp"
    }
}
