/*
 * Shows a dialog telling the user that points were added or deducted, with a matching animation
 * and, for a physical card, the user's name and an animated running total. Callers build it
 * through newInstance, which packs the values into the argument bundle and stores the dismiss
 * callback in the companion. onViewCreated reads the bundle back and fills the views. The callback
 * runs when dismiss() is called from the close button and also when the dialog is cancelled.
 */
package com.sytalio.app.views.utils

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.sytalio.app.R
import com.sytalio.app.utils.setTextCountAnimate

class PopUpConfirmFragment : DialogFragment() {

    /**
     * Each lookup runs on first access, which happens in onViewCreated, and the found view (or
     * null) is then kept for the rest of this fragment instance.
     */
    private val lbTitle by lazy { view?.findViewById<TextView>(R.id.popup__lb__title) }
    private val lbPointsAdded by lazy { view?.findViewById<TextView>(R.id.popup__lb__points)  }
    private val lbName by lazy { view?.findViewById<TextView>(R.id.popup__lb__name_user)}
    private val closeBtn by lazy { view?.findViewById<ImageView>(R.id.popup__img__close_btn) }
    private val imgAnime by lazy { view?.findViewById<ImageView>(R.id.popup__img__anime) }
    private val lbTotalPoints by lazy { view?.findViewById<TextView>(R.id.popup__lb__points_total) }
    private val containerExtraInfo by lazy { view?.findViewById<ConstraintLayout>(R.id.popup__container__extra_info) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NO_TITLE,
            android.R.style.Theme_Material_Light_Dialog_Alert
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pop_up_confirm, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.setCanceledOnTouchOutside(false)
        // With no bundle this yields the text "null". Otherwise the sign picks both title and
        // animation, e.g. -50 gives have_discount and comersan_anim_out, while 50 gives have_enter
        // and comersan_anim.
        val points = arguments?.getInt(ARG_POINTS).toString()
        val title = if( points.contains("-", ignoreCase = true) ) {
            R.string.have_discount
        } else {
            R.string.have_enter
        }
        val animation = if (points.contains("-", ignoreCase = true)) {
            R.raw.comersan_anim_out
        } else {
            R.raw.comersan_anim
        }

        lbTitle?.text = getString(title)
        // The minus is stripped because the title already says it is a deduction, so -50 shows as
        // "50 pt".
        lbPointsAdded?.text = "${points.replace("-","")} pt"
        imgAnime?.let { Glide.with(this).load(animation).into(it) }

        if(arguments?.getBoolean(ARG_PHYSICAL) == true) {
            containerExtraInfo?.visibility = View.VISIBLE
            lbName?.text= arguments?.getString(ARG_NAME) ?: ""
            lbTotalPoints?.apply {
                // Counts the label up from 0 to the stored total.
                setTextCountAnimate(0, arguments?.getInt(ARG_TOTAL)!!)
            }
        } else {
            containerExtraInfo?.visibility = View.GONE
        }

        closeBtn?.setOnClickListener {
            dismiss()
        }
    }

    override fun dismiss() {
        super.dismiss()
        onDismissCallback?.invoke()
    }

    // The back key cancels the dialog without calling dismiss(), so the callback runs here too.
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onDismissCallback?.invoke()
    }

    /**
     * Adds the dialog only when no fragment with this tag is attached, so repeated calls don't
     * stack copies. commitAllowingStateLoss and the catch below let a call made after state saving
     * be logged instead of crashing.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            val prevFragment: Fragment? = manager.findFragmentByTag(tag)
            if (prevFragment == null) {
                ft.add(this, tag)
                ft.commitAllowingStateLoss()
            }
        } catch (ignored: IllegalStateException) {
            Log.d(
                POPUP_TAG,
                " Can not show $POPUP_TAG after onSaveInstanceState",
                ignored
            )
        }
    }

    companion object {
        const val POPUP_TAG: String = "PopUpConfirmFragment"
        /**
         * Shared by every instance, and each newInstance call replaces it, so the most recent
         * caller's callback is the one that runs on dismiss or cancel.
         */
        private var onDismissCallback: (() -> Unit)? = null

        private const val ARG_POINTS = "arg_points"
        private const val ARG_NAME = "arg_name"
        private const val ARG_TOTAL = "arg_total"
        private const val ARG_PHYSICAL = "arg_physical"

        fun newInstance(name: String, total: Int, addedPoints: Int, isPhysicalCard: Boolean, onDismiss: () -> Unit): PopUpConfirmFragment {
            val bundle = Bundle().apply {
                putInt(ARG_POINTS, addedPoints)
                putString(ARG_NAME, name)
                putInt(ARG_TOTAL, total)
                putBoolean(ARG_PHYSICAL, isPhysicalCard)
            }
            onDismissCallback = onDismiss
            return PopUpConfirmFragment().apply {
                arguments = bundle
            }
        }
    }
}
