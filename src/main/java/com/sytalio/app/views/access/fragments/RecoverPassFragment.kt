/*
 * Runs the recover-password screen. It checks the email, asks the shared AccessViewModel to send
 * recovery, and watches registerResultLD, the same result LiveData the register screen uses. On
 * success it shows a PopUpFragment confirmation; dismissing it resets that LiveData and goes back.
 * Without a fragment manager it shows a snackbar instead. The back button and the dismiss callback
 * both navigate back through the activity.
 */
package com.sytalio.app.views.access.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.sytalio.app.R
import com.sytalio.app.data.Resource
import com.sytalio.app.data.Status
import com.sytalio.app.utils.isValidEmail
import com.sytalio.app.utils.showSnackBar
import com.sytalio.app.viewmodel.AccessViewModel
import com.sytalio.app.views.access.AccessActivity
import com.sytalio.app.views.utils.PopUpFragment

class RecoverPassFragment : Fragment(), DialogInterface.OnDismissListener {

    private lateinit var accessVM: AccessViewModel
    private val btnBack : ImageView? by lazy { view?.findViewById(R.id.recover__btn__back) }
    private val etEmail : EditText? by lazy { view?.findViewById(R.id.recover__et__email) }
    private val btnRecover : Button? by lazy { view?.findViewById(R.id.recover__btn__send) }
    private val pbLoading : ProgressBar? by lazy { view?.findViewById(R.id.recover__pb) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        accessVM = (activity as AccessActivity).getViewModel()
        return inflater.inflate(R.layout.fragment_recover_pass, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        btnBack?.setOnClickListener { activity?.onBackPressed() }
        btnRecover?.setOnClickListener {
            // One message covers both an empty and a badly formed email, since checkDataRequired
            // returns false for either.
            if (checkDataRequired()) accessVM.recoverPass(etEmail?.text.toString())
            else view.showSnackBar(getString(R.string.error_user_email_error))
        }

        // LiveData hands its latest value to each new observer, so a SUCCESS left in place would
        // show the popup again; the reset in onDismiss stops that.
        accessVM.registerResultLD.observe(viewLifecycleOwner) {
            when (it?.status) {
                Status.SUCCESS -> {
                    setLoading(false)
                    // If the activity is gone, let is skipped and the elvis branch shows the
                    // confirmation as a snackbar instead.
                    activity?.supportFragmentManager?.let { fragManager ->
                        PopUpFragment.newInstance(getString(R.string.recover_conf_title), getString(R.string.recover_conf_msg), onDismiss = {
                            // The result is shared with the register screen: reset it so that
                            // screen does not take this success for its own.
                            accessVM.registerResultLD.postValue(Resource.complete(null))
                            activity?.onBackPressed()
                        }).show(fragManager, PopUpFragment.POPUP_TAG)
                    } ?: view.showSnackBar(getString(R.string.recover_conf_msg))
                }
                Status.ERROR -> {
                    setLoading(false)
                    showErrorMessage(it.message)
                }
                Status.LOADING -> setLoading(true)
                else -> { }
            }
        }
    }

    private fun checkDataRequired(): Boolean {
        // An empty field fails at once; otherwise the result is whatever isValidEmail returns for
        // the text.
        return if (etEmail?.text.isNullOrEmpty()) false
        else etEmail?.text.toString().isValidEmail()
    }

    private fun showErrorMessage(message : String?) {
        val parent = view ?: return
        val msg = if (message.isNullOrEmpty()) getString(R.string.generic_error) else message
        parent.showSnackBar(msg)
    }

    private fun setLoading(state : Boolean) { pbLoading?.visibility = if (state) View.VISIBLE else View.GONE }

    /**
     * Going back by clicking btnBack runs the same onBackPressed path as a tap on the button.
     */
    override fun onDismiss(dialog: DialogInterface?) { btnBack?.callOnClick() }

    companion object {
        fun newInstance() = RecoverPassFragment()
    }
}
