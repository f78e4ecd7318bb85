/*
 * Hosts the login, registration, password recovery and password update screens as fragments in one
 * container, and picks the first screen from the launching intent. The fragments share the
 * activity's AccessViewModel through getViewModel. updateContentView adds each screen once, tagged
 * and back-stacked by its AccessType name, and later requests for that screen only show the
 * existing instance. Back navigation pops that stack and finishes the activity when one entry
 * remains.
 */
package com.sytalio.app.views.access

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.sytalio.app.R
import com.sytalio.app.data.AccessType
import com.sytalio.app.viewmodel.AccessViewModel
import com.sytalio.app.views.access.fragments.LoginFragment
import com.sytalio.app.views.access.fragments.RecoverPassFragment
import com.sytalio.app.views.access.fragments.RegisterFragment
import com.sytalio.app.views.access.fragments.UpdatePassFragment

class AccessActivity : AppCompatActivity() {

    lateinit var accessViewModel: AccessViewModel

    companion object {
        const val PARAM_ACCESS = "param_access"
        const val MIN_LENGTH_PASS = 5
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_access)
        // A missing extra, or one that is not an AccessType, opens the login screen.
        val accessType = intent.extras
            ?.getSerializable(PARAM_ACCESS) as? AccessType ?: AccessType.LOGIN
        updateContentView(accessType)
        // The AndroidViewModelFactory supplies the Application that the view model's constructor
        // needs, and the same instance survives configuration changes.
        accessViewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        )[AccessViewModel::class.java]
    }

    // Keeps text size fixed regardless of the system font scale
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)
        val originalConfig: Configuration? = newBase?.resources?.configuration
        // Copies the incoming configuration so that only fontScale changes. For example, a system
        // scale of 1.3 is replaced by 1.
        val overrideConfiguration = Configuration(originalConfig)
        overrideConfiguration.fontScale = 1f
        applyOverrideConfiguration(overrideConfiguration)
    }

    override fun onBackPressed() {
        // With only the first screen on the stack, popping would leave the container empty, so the
        // activity closes instead. For example, opening login and then register gives two entries,
        // and back returns to login.
        if (supportFragmentManager.backStackEntryCount == 1) {
            finish()
        } else {
            supportFragmentManager.popBackStack()
        }
    }

    fun getViewModel() = accessViewModel

    fun updateContentView(type: AccessType) {
        // Looks for an existing screen by its AccessType name, which is the tag used when it was
        // added.
        val currentFragment = supportFragmentManager.findFragmentByTag(type.name)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // The first two animations apply to this change, and the last two apply when it is
        // reversed from the back stack.
        fragmentTransaction.setCustomAnimations(
            R.anim.slide_in,
            R.anim.fade_out,
            R.anim.fade_in,
            R.anim.slide_out
        )
        if (currentFragment == null) {
            val fragment: Fragment = when (type) {
                AccessType.LOGIN -> LoginFragment.newInstance()
                AccessType.REGISTER -> RegisterFragment.newInstance()
                AccessType.FORGOT -> RecoverPassFragment.newInstance()
                AccessType.UPDATE -> UpdatePassFragment.newInstance()
            }
            fragmentTransaction.add(R.id.access__frame__container, fragment, type.name)
            fragmentTransaction.addToBackStack(type.name)
            fragmentTransaction.commitAllowingStateLoss()
        } else {
            // An existing fragment is only shown; it is not re-added or moved to the top of the
            // back stack.
            fragmentTransaction
                .show(currentFragment)
                .commitAllowingStateLoss()
        }
    }
}
