/*
 * Decides where the app goes at launch, after a remote on/off switch and a stored-login check.
 * onCreate gets the AccessViewModel, sets the remote flag's default to true, then fetches remote
 * config. Once the fetch finishes, initApp either goes straight to AccessActivity or starts a
 * login with the saved credentials. The login result comes back through the userLD observer, which
 * shows the spinner, opens MainActivity or AccessActivity, and finishes the splash.
 */
package com.sytalio.app.views.splash

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.sytalio.app.R
import com.sytalio.app.data.Status
import com.sytalio.app.utils.PARAM_ENABLED
import com.sytalio.app.viewmodel.AccessViewModel
import com.sytalio.app.views.access.AccessActivity
import com.sytalio.app.views.main.MainActivity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

class SplashActivity : AppCompatActivity() {
    /**
     * The lookup runs lazily on the first setLoading call, which comes after setContentView has
     * inflated the layout.
     */
    private val pbLoading: ProgressBar? by lazy { findViewById(R.id.splash__pb) }

    private lateinit var accessVM: AccessViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // The provider is scoped to this activity, so the same AccessViewModel instance survives
        // configuration changes.
        val factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        val provider = ViewModelProvider(this, factory)
        accessVM = provider[AccessViewModel::class.java]
        // Called before the remote config setup; nothing here waits for its result.
        accessVM.getInfo()

        val configFirebase = FirebaseRemoteConfig.getInstance()
        configFirebase.setDefaultsAsync(mapOf(PARAM_ENABLED to true))
        // With 3600 seconds, a fetch within an hour of the last one reuses the cached values
        // instead of calling the server.
        val  settings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
        configFirebase.setConfigSettingsAsync(settings)
        // Listeners are scoped to this activity, and only one of them runs: a fetch that fails
        // starts the app; after one that succeeds, enable_app false navigates nowhere and the
        // splash stays on screen.
        configFirebase.fetchAndActivate()
            .addOnSuccessListener(this) {
                // If no remote value has been activated, getBoolean returns the default of true
                // set above.
                if (configFirebase.getBoolean(PARAM_ENABLED)) initApp()
            }
            .addOnFailureListener(this){
                initApp()
            }

        // SUCCESS and ERROR both finish the splash, so Back cannot return to it; a null value or
        // any other status changes nothing.
        accessVM.userLD.observe(this){
            when (it?.status) {
                Status.LOADING -> setLoading(true)
                Status.SUCCESS -> {
                    setLoading(false)
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
                Status.ERROR -> {
                    setLoading(false)
                    startActivity(Intent(this, AccessActivity::class.java))
                    finish()
                }
                else ->{
                }
            }
        }
    }

    private fun initApp(){
        // The result of login is reported through userLD, which the observer in onCreate handles.
        if (accessVM.localUser != null){
            accessVM.login(accessVM.localUser?.email ?: "", accessVM.localUser?.pass ?: "")
        }else{
            startActivity(Intent(this, AccessActivity::class.java))
            finish()
        }
    }

    private fun setLoading(loading: Boolean){
        pbLoading?.visibility = if (loading) View.VISIBLE else View.GONE
    }
}
