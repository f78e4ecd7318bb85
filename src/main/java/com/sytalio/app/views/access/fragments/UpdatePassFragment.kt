/*
 * Drives a screen for changing a password: the user enters the current password, a new one and a
 * confirmation, which are checked locally before they reach the shared AccessViewModel. The view
 * model comes from the host AccessActivity. Its registerResultLD live data drives the progress
 * bar, the error snackbars and a success popup that closes the activity.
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
import com.sytalio.app.data.AccessType
import com.sytalio.app.data.Status
import com.sytalio.app.utils.showSnackBar
import com.sytalio.app.viewmodel.AccessViewModel
import com.sytalio.app.views.access.AccessActivity
import com.sytalio.app.views.utils.PopUpFragment

/**
 * A simple [Fragment] subclass.
 * Use the [UpdatePassFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class UpdatePassFragment : Fragment(), DialogInterface.OnDismissListener {

    /**
     * Set in onCreateView from the host activity, which must be an AccessActivity or the cast
     * throws; onViewCreated relies on it already being assigned.
     */
    private lateinit var accessVM: AccessViewModel

    /**
     * Each lookup runs once, on first access, and the result is kept; they are first read in
     * onViewCreated, once the view exists.
     */
    private val btnBack: ImageView? by lazy { view?.findViewById(R.id.update_pass__btn__back) }
    private val etPass: EditText? by lazy { view?.findViewById(R.id.update_pass__et__last_pass) }
    private val etPassNew: EditText? by lazy { view?.findViewById(R.id.update_pass__et__new_pass) }
    private val etPassConfirm: EditText? by lazy { view?.findViewById(R.id.update_pass__et__pass_confirm) }
    private val btnSend: Button? by lazy { view?.findViewById(R.id.update_pass__btn__send) }
    private val pbLoading: ProgressBar? by lazy { view?.findViewById(R.id.update_pass__pb) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        (activity as AccessActivity).let {
            accessVM = it.getViewModel()
        }

        return inflater.inflate(R.layout.fragment_update_pass, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.btnBack?.setOnClickListener { activity?.onBackPressed() }

        // Only a validation result of R.string.ok sends both passwords; any other result is a
        // message id shown in a snackbar.
        this.btnSend?.setOnClickListener {
            val validateResult = this.validateInput()
            if (validateResult == R.string.ok) {
                this.accessVM.updatePass(
                    this.etPass?.text.toString(),
                    this.etPassNew?.text.toString()
                )
            } else {
                view.showSnackBar(getString(validateResult))
            }
        }

        // Bound to viewLifecycleOwner, so the observer is removed when the fragment's view is
        // destroyed.
        this.accessVM.registerResultLD.observe(viewLifecycleOwner){resource ->
            resource?.run {
                when(status){
                    Status.SUCCESS ->{
                        setLoading(false)

                        // On success a popup is shown whose callback finishes the activity;
                        // without a fragment manager, only a snackbar with the same message
                        // appears.
                        if(activity?.supportFragmentManager != null) {
                            PopUpFragment.newInstance(
                                getString(R.string.update_conf_title),
                                getString(R.string.update_conf_msg)
                            ) { activity?.finish() }
                                .show(activity!!.supportFragmentManager, PopUpFragment.POPUP_TAG)
                        }else{
                            view.showSnackBar(getString(R.string.update_conf_msg))
                        }

                    }
                    Status.ERROR -> {
                        setLoading(false)
                        showErrorMessage(message)
                    }
                    Status.LOADING -> setLoading(true)
                    else -> {}
                }
            }
        }

    }

    /**
     * Checks run in order and the first failure wins. All three fields are tested for emptiness
     * first, so the length check only sees a non-empty new password. Example: new "secret12" and
     * confirm "secret13" with enough length give R.string.check_new_pass.
     */
    private fun validateInput(): Int = when {
        etPass?.text.isNullOrEmpty() -> R.string.complete_all_imput
        etPassNew?.text.isNullOrEmpty() -> R.string.complete_all_imput
        etPassConfirm?.text.isNullOrEmpty() -> R.string.complete_all_imput
        etPassNew!!.text!!.length < AccessActivity.MIN_LENGTH_PASS -> R.string.error_lengh_pass
        etPassNew?.text.toString() != etPassConfirm?.text.toString() -> R.string.check_new_pass
        else -> R.string.ok
    }

    /**
     * A null or empty server message falls back to the generic error text.
     */
    private fun showErrorMessage(message: String?){
        view?.showSnackBar(
            if(message.isNullOrEmpty()) {
                getString(R.string.generic_error)
            }else{
                message
            }
        )
    }

    private fun setLoading(state: Boolean) {
        pbLoading?.visibility = if (state) View.VISIBLE else View.GONE
    }

    /**
     * Any dialog that reports its dismissal to this fragment switches the host activity to the
     * login content.
     */
    override fun onDismiss(dialog: DialogInterface) {
        (activity as AccessActivity).updateContentView(AccessType.LOGIN)
    }

    companion object {
        fun newInstance() = UpdatePassFragment()
    }
}
