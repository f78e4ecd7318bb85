/*
 * Keeps one Retrofit instance per base URL, built on an OkHttp client that logs each request URL,
 * and rebuilds it when a different URL is requested.
 */
package com.sytalio.app.data.service

import android.text.TextUtils
import android.util.Log
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    internal val TAG = RetrofitClient::class.java.simpleName

    private var retrofitGson: Retrofit? = null
    private var mGsonBaseUrl: String? = null

    fun getClient(baseUrl: String): Retrofit? {
        // drop the cached client when the base url has changed
        if (retrofitGson != null && !TextUtils.equals(mGsonBaseUrl, baseUrl)) {
            retrofitGson = null
        }

        if (retrofitGson == null) {
            // Network interceptor that logs the URL of each outgoing request and forwards the
            // request unchanged.
            val interceptor = Interceptor { chain ->
                Log.d(TAG, "intercept: " + chain.request().url)
                chain.proceed(chain.request())
            }

            val client = OkHttpClient.Builder()
                    .addNetworkInterceptor(interceptor)
                    .build()

            retrofitGson = Retrofit.Builder()
                    .client(client)
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
        }
        // Records the URL after building, so the next call can tell whether the cached client
        // still matches.
        mGsonBaseUrl = baseUrl
        return retrofitGson
    }

    /**
     * Copies the request, writes its body into an okio Buffer and returns it as UTF-8 text. A
     * request with no body yields an empty string, and IO or null errors come back as a message
     * string instead of being thrown.
     */
    internal fun bodyToString(request: Request): String {
        try {
            val copy = request.newBuilder().build()
            val buffer = Buffer()
            if (copy.body != null) {
                copy.body!!.writeTo(buffer)
            }
            return buffer.readUtf8()
        } catch (e: IOException) {
            return "Did not work: " + e.message
        } catch (e: NullPointerException) {
            return "Null body: " + e.message
        }

    }
}
