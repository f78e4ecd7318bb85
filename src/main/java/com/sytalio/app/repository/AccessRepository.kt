/*
 * Runs the account and points network calls and reports each outcome through LiveData as a
 * loading, success or error Resource. Each public call first posts loading, then enqueues a
 * Retrofit call. On a response, only a body status of 1 counts as success; anything else becomes
 * an error carrying the server's message, and a transport failure posts DEFAULT_ERROR_MSG. Login,
 * password change and award removal also update the user stored in ComersanApplication.prefs, and
 * getInfoApp only caches settings there.
 */
package com.sytalio.app.repository

import androidx.lifecycle.MutableLiveData
import com.sytalio.app.application.ComersanApplication
import com.sytalio.app.data.AddPointsResponse
import com.sytalio.app.data.BasicResponse
import com.sytalio.app.data.InfoDataResponse
import com.sytalio.app.data.LoginResponse
import com.sytalio.app.data.Purchase
import com.sytalio.app.data.Resource
import com.sytalio.app.data.UpdatePassRequest
import com.sytalio.app.data.User
import com.sytalio.app.data.UserRequest
import com.sytalio.app.data.service.ApiUtils
import com.sytalio.app.data.service.ComersanService
import com.sytalio.app.utils.DEFAULT_ERROR_MSG
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccessRepository {

    val userLD = MutableLiveData<Resource<User?>>()
    /**
     * Shared by register, updatePass and recoverPass, so an observer cannot tell which of them
     * produced a given result.
     */
    val registerStatusLD = MutableLiveData<Resource<Int?>>()
    val addPointsLD = MutableLiveData<Resource<AddPointsResponse?>>()

    fun login(email: String, pass: String) {
        userLD.postValue(Resource.loading(null))
        val call = api?.logIn(UserRequest(email, pass))
        call?.enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                val status = response.body()?.status
                val user: User? = response.body()?.user
                // Success needs both status 1 and a user object; for example, a body of status 1
                // with no user is posted as an error.
                if (status != null && status == 1 && user != null) {
                    // Puts the typed password on the returned user before saving, so the stored
                    // copy holds it.
                    user.pass = pass
                    ComersanApplication.prefs?.user = user
                    userLD.postValue(Resource.success(user))
                } else {
                    // Retrofit gives a null body for unsuccessful HTTP responses, so the message
                    // then falls back to an empty string.
                    userLD.postValue(Resource.error(response.body()?.error?.message ?: "", null))
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                userLD.postValue(Resource.error(DEFAULT_ERROR_MSG, null))
            }
        })
    }

    fun register(user: User) {
        registerStatusLD.postValue(Resource.loading(null))
        val call = api?.register(user)
        call?.enqueue(object : Callback<BasicResponse> {
            override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                val status = response.body()?.status
                if (status != null && status == 1) {
                    // The success value is the status itself, which is always 1 here.
                    registerStatusLD.postValue(Resource.success(response.body()?.status))
                } else {
                    registerStatusLD.postValue(Resource.error(response.body()?.error?.message ?: "", null))
                }
            }

            override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                registerStatusLD.postValue(Resource.error(DEFAULT_ERROR_MSG, null))
            }
        })
    }

    fun updatePass(updateObj: UpdatePassRequest) {
        registerStatusLD.postValue(Resource.loading(null))
        val call = api?.updatePass(updateObj)
        call?.enqueue(object : Callback<BasicResponse> {
            override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                val status = response.body()?.status
                if (status != null && status == 1) {
                    // Updates the stored user before posting success, so observers that read prefs
                    // on success already see the new password.
                    updateLocalUser(updateObj.passNew)
                    registerStatusLD.postValue(Resource.success(response.body()?.status))
                } else {
                    registerStatusLD.postValue(Resource.error(response.body()?.error?.message ?: "", null))
                }
            }

            override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                registerStatusLD.postValue(Resource.error(DEFAULT_ERROR_MSG, null))
            }
        })
    }

    /**
     * Reads the stored user, replaces its password and writes it back. If no user is stored, null
     * is written back and still reads as null.
     */
    private fun updateLocalUser(pass: String) {
        val user = ComersanApplication.prefs?.user
        user?.let {
            it.pass = pass
        }
        ComersanApplication.prefs?.user = user
    }

    fun recoverPass(email: String) {
        registerStatusLD.postValue(Resource.loading(null))
        // Only the email matters for recovery, so the password field is sent empty.
        val call = api?.recoverPass(UserRequest(email, ""))
        call?.enqueue(object : Callback<BasicResponse> {
            override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                val status = response.body()?.status
                if (status != null && status == 1) {
                    registerStatusLD.postValue(Resource.success(response.body()?.status))
                } else {
                    registerStatusLD.postValue(Resource.error(response.body()?.error?.message ?: "", null))
                }
            }

            override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                registerStatusLD.postValue(Resource.error(DEFAULT_ERROR_MSG, null))
            }
        })
    }

    fun addPoints(purchase: Purchase) {
        addPointsLD.postValue(Resource.loading(null))
        val call = api?.addPoint(purchase)
        call?.enqueue(object : Callback<AddPointsResponse> {
            override fun onResponse(call: Call<AddPointsResponse>, response: Response<AddPointsResponse>) {
                val status = response.body()?.status
                if (status != null && status == 1) {
                    // Posts the whole response body so observers can read any fields beyond
                    // status.
                    addPointsLD.postValue(Resource.success(response.body()))
                } else {
                    addPointsLD.postValue(Resource.error(response.body()?.error?.message ?: "", null))
                }
            }

            override fun onFailure(call: Call<AddPointsResponse>, t: Throwable) {
                addPointsLD.postValue(Resource.error(DEFAULT_ERROR_MSG, null))
            }
        })
    }

    /**
     * Posts no LiveData. It only refreshes the cached settings.
     */
    fun getInfoApp() {
        val call = api?.info()
        call?.enqueue(object : Callback<InfoDataResponse> {
            override fun onResponse(call: Call<InfoDataResponse>, response: Response<InfoDataResponse>) {
                val status = response.body()?.status
                if (status != null && status == 1) {
                    // Only a status of 1 overwrites the cache; any other status leaves the earlier
                    // settings in place.
                    ComersanApplication.prefs?.infoApp = response.body()?.result
                }
            }

            // Failures are ignored, so the previously cached settings stay as they were.
            override fun onFailure(call: Call<InfoDataResponse>, t: Throwable) {
            }
        })
    }


    /**
     * Clears the award on the stored user locally, without any network call.
     */
    fun removeLocalUserAward() {
        val user = ComersanApplication.prefs?.user
        user?.let {
            it.award = null
        }
        ComersanApplication.prefs?.user = user
    }

    /**
     * Read on every use, so each request goes through a fresh service proxy built on the cached
     * Retrofit client.
     */
    private val api: ComersanService?
        get() = ApiUtils.comersanService
}
