/*
 * Side menu that inflates its layout into itself and shows the stored user's name and email. It
 * binds data and click handlers only when built from XML. The About, Help and Privacy buttons open
 * links from the stored app info. The update-password and logout buttons open AccessActivity with
 * an AccessType extra. Taps on the background, and each navigation, toggle the menu and report the
 * new visibility to the hosting context if it implements OnMenuListener.
 */
package com.sytalio.app.views.utils

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.sytalio.app.R
import com.sytalio.app.application.ComersanApplication
import com.sytalio.app.data.AccessType
import com.sytalio.app.utils.openInChromeCustomTab
import com.sytalio.app.views.access.AccessActivity
import com.sytalio.app.views.main.MainActivity

class MenuView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle:Int = 0,
    defStyleRes: Int = 0
) : ConstraintLayout(context, attrs, defStyle, defStyleRes) {
    /**
     * Each view is looked up on first access; that first access happens in init, after inflate has
     * added the children.
     */
    private val lbName: TextView? by lazy { findViewById(R.id.menu__lb__name) }
    private val lbLastName: TextView? by lazy { findViewById(R.id.menu__lb__last_name) }
    private val lbEmail: TextView? by lazy { findViewById(R.id.menu__lb__email) }
    private val btnLogOut: ImageView? by lazy { findViewById(R.id.menu__btn__logout) }
    private val btnAbout: TextView? by lazy { findViewById(R.id.menu__btn__about) }
    private val btnHelp: TextView? by lazy { findViewById(R.id.menu__btn__help) }
    private val btnPrivacy: TextView? by lazy { findViewById(R.id.menu__btn__privacy) }
    private val btnUpdatePass: Button? by lazy { findViewById(R.id.menu__btn__set_pass) }
    private val container: ConstraintLayout? by lazy { findViewById(R.id.menu__container) }
    private val viewMenuBackground: View? by lazy { findViewById(R.id.menu__v__background) }

    /**
     * Stays null when the context does not implement OnMenuListener, and then visibility changes
     * go unreported.
     */
    private var mListener: OnMenuListener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_menu, this, true)
        // A menu created in code with no attributes gets the inflated layout but no text and no
        // click handlers.
        if (attrs != null){
            mListener = context as? OnMenuListener
            val user = ComersanApplication.prefs?.user
            val app = ComersanApplication.prefs?.infoApp

            lbName?.text = user?.name
            lbLastName?.text = user?.lastName
            lbEmail?.text = user?.email
            // The empty listener makes the panel consume taps, so they do not fall through to
            // views under it.
            container?.setOnClickListener {  }
            btnUpdatePass?.setOnClickListener {
                gotoAccess(AccessType.UPDATE, false)
            }
            btnAbout?.setOnClickListener {
                context.openInChromeCustomTab(app?.about)
            }
            btnHelp?.setOnClickListener {
                context.openInChromeCustomTab(app?.help)
            }
            btnPrivacy?.setOnClickListener {
                context.openInChromeCustomTab(app?.privacy)
            }

            viewMenuBackground?.setOnClickListener {
                setVisibility()
            }

            btnLogOut?.setOnClickListener {
                // Stored user data is cleared before the login screen opens.
                ComersanApplication.prefs?.clearDataUser()
                gotoAccess(AccessType.LOGIN, true)
            }
        }
    }

    /**
     * Only logout passes finish as true. The final toggle hides the menu if it is showing.
     */
    private fun gotoAccess(accessType: AccessType, finish: Boolean){
        val intent = Intent(context, AccessActivity::class.java)
        intent.putExtra(AccessActivity.PARAM_ACCESS, accessType)
        context?.startActivity(intent)
        // On logout the hosting MainActivity is closed, so the signed-out user cannot go back to
        // it.
        if (finish) (context as MainActivity).finish()
        setVisibility()
    }

    // Toggles the menu between visible and gone and notifies the listener
    fun setVisibility(){
        // For example, from VISIBLE this sets GONE, and the listener then receives GONE as its
        // visibility argument.
        setVisibility(if (visibility == View.VISIBLE) View.GONE else View.VISIBLE)
        mListener?.toggleMenu(visibility)
        super.setVisibility(visibility)
    }

    /**
     * Implemented by the hosting context, which gets the new visibility each time the menu
     * toggles.
     */
    interface OnMenuListener{
        fun toggleMenu(visibility: Int)
    }
}
