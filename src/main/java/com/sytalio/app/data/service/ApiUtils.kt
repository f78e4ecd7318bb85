/*
 * Builds a new ComersanService proxy on every access, using a system property for the base URL or
 * the built-in default.
 */
package com.sytalio.app.data.service

object ApiUtils {

    private const val BASE_APP_SERVICE: String = "https://shop.example/"

    val comersanService: ComersanService?
        get() = RetrofitClient.getClient(System.getProperty("comersan.api.url", BASE_APP_SERVICE))?.create(ComersanService::class.java)
}
