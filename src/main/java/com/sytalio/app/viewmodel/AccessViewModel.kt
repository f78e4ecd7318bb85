/*
 * Connects the access screens to AccessRepository. It exposes the repository's LiveData for the
 * user, points and registration results, and forwards login, registration, password and points
 * actions. Login runs on the IO dispatcher in viewModelScope, so it is cancelled when the view
 * model is cleared. The other calls return whatever the repository returns. The stored user from
 * app preferences is read once, when the view model is constructed.
 */
package com.sytalio.app.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.sytalio.app.application.ComersanApplication
import com.sytalio.app.data.AddPointsResponse
import com.sytalio.app.data.Purchase
import com.sytalio.app.data.Resource
import com.sytalio.app.data.UpdatePassRequest
import com.sytalio.app.data.User
import com.sytalio.app.repository.AccessRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AccessViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = AccessRepository()
    /**
     * These are the repository's own LiveData objects, so observers here see whatever the
     * repository posts to them.
     */
    var userLD: MutableLiveData<Resource<User?>> = repository.userLD
    var addPointsLD: MutableLiveData<Resource<AddPointsResponse?>> = repository.addPointsLD
    var registerResultLD: MutableLiveData<Resource<Int?>> = repository.registerStatusLD
    /**
     * This is a snapshot taken at construction, so later changes to prefs are not reflected until
     * a new view model is created.
     */
    var localUser: User? = ComersanApplication.prefs?.user

    fun login(email: String, password: String): Job = viewModelScope.launch(Dispatchers.IO) {
        repository.login(email, password)
    }

    fun register(name: String, lastName: String, phone: String, email: String, pass: String) =
        repository.register(
            User("", name, lastName, phone, email, pass, 0, "", false)
        )

    /**
     * Without a stored user, the code field is sent as an empty string.
     */
    fun updatePass(pass: String, passNew: String) =
        repository.updatePass(
            UpdatePassRequest(
                localUser?.code ?: "",
                pass,
                passNew
            )
        )

    fun removeLocalUserAward() = repository.removeLocalUserAward()
    fun recoverPass(email: String) = repository.recoverPass(email)
    fun addPoints(code: String, codeClient: String, price: String) = repository.addPoints(
        Purchase(codeClient, code, price)
    )
    fun getInfo() = repository.getInfoApp()
}
