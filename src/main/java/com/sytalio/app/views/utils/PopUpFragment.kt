/*
 * Shows a dialog with a title, a message, an optional OK button and an optional image loaded by
 * Glide; all of these come from the arguments bundle that newInstance builds. newInstance also
 * stores the dismiss callback in a companion field, so the callback belongs to the latest popup
 * created, not to each instance. onViewCreated fills the views from the bundle and wires OK and
 * the close image to dismiss(). Both dismiss() and onCancel run that callback. show() adds the
 * fragment only when its tag is free.
 */
package com.sytalio.app.views.utils

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.sytalio.app.R

/**
 * A popup with a title and a message; closing it, or OK when shown, runs the dismiss callback.
 */
class PopUpFragment : DialogFragment() {

    /**
     * Each view is looked up on first access from the fragment's view and cached from then on; the
     * first access is in onViewCreated, after the layout exists.
     */
    private val lbTitle by lazy { view?.findViewById<TextView>(R.id.popup__lb__title) }
    private val lbMsg by lazy { view?.findViewById<TextView>(R.id.popup__lb__msg) }
    private val closeBtn by lazy { view?.findViewById<ImageView>(R.id.popup__img__close_btn) }
    private val okBtn by lazy { view?.findViewById<Button>(R.id.popup__btn__ok) }
    private val imgAnime by lazy { view?.findViewById<ImageView>(R.id.popup__img__anime) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set in onCreate, before the dialog is built, to take effect: no title
        // bar and the Material light alert theme.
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
        return inflater.inflate(R.layout.fragment_pop_up, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The transparent window background lets the layout's own shape show. Touches outside do
        // nothing, which leaves the close image, OK and the back key as the only ways out.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.setCanceledOnTouchOutside(false)

        // If an argument is missing, the label is set to an empty text.
        lbTitle?.text = arguments?.getString(ARG_TITLE) ?: ""
        lbMsg?.text = arguments?.getString(ARG_MSG) ?: ""
        // An absent key reads as false, so OK is shown only when newInstance was given showOkBtn =
        // true.
        okBtn?.visibility = if (arguments?.getBoolean(ARG_OK_BTN) == true) View.VISIBLE else View.GONE
        if (arguments?.getBoolean(ARG_FIREWORK) == true) {
            // Glide's request is tied to this fragment's lifecycle. Without the flag, the image
            // view is removed from the layout rather than left empty.
            imgAnime?.let { Glide.with(this).load(R.raw.comersan_anim).into(it) }
        } else {
            imgAnime?.visibility = View.GONE
        }

        okBtn?.setOnClickListener { dismiss() }
        closeBtn?.setOnClickListener { dismiss() }
    }

    /**
     * Both the OK click and the close click end here, so the callback runs after the dialog has
     * been removed.
     */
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
     * Adds the popup only if nothing is registered under this tag, so repeated calls don't stack
     * copies. An IllegalStateException is logged, not rethrown.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            val prevFragment: Fragment? = manager.findFragmentByTag(tag)
            if (prevFragment == null) {
                ft.add(this, tag)
                // commitAllowingStateLoss lets the add go through after the state has been saved,
                // where a plain commit() would throw.
                ft.commitAllowingStateLoss()
            }
        } catch (ignored: IllegalStateException) {
            Log.d(POPUP_TAG, " Can not show $POPUP_TAG after onSaveInstanceState", ignored)
        }
    }

    companion object {
        const val POPUP_TAG: String = "PopUpFragment"
        /**
         * Shared by every instance: each newInstance call replaces it.
         */
        private var onDismissCallback: (() -> Unit)? = null

        private const val ARG_TITLE = "arg_title"
        private const val ARG_MSG = "arg_msg"
        private const val ARG_OK_BTN = "arg_ok_btn"
        private const val ARG_FIREWORK = "arg_firework"

        /**
         * Both flags default to false, so a plain call gives a popup with only the close image.
         * The callback is stored before the instance exists, so creating a second popup replaces
         * the callback of the first.
         */
        fun newInstance(title: String, msg: String, showOkBtn: Boolean = false, showFireWork: Boolean = false, onDismiss: () -> Unit): PopUpFragment {
            val bundle = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_MSG, msg)
                putBoolean(ARG_OK_BTN, showOkBtn)
                putBoolean(ARG_FIREWORK, showFireWork)
            }
            onDismissCallback = onDismiss
            return PopUpFragment().apply {
                arguments = bundle
            }
        }
    }
}
