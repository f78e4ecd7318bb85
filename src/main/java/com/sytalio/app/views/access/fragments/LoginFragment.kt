/*
 * Runs the login screen. It checks the email and password locally, hands them to the
 * AccessViewModel borrowed from the host activity, and reacts to that model's user LiveData. The
 * view model must be fetched in onCreateView before onViewCreated wires the listeners and the
 * observer. On success it opens MainActivity and finishes the host. Errors become a snackbar, and
 * loading toggles a progress bar.
 */
package com.sytalio.app.views.access.fragments

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.sytalio.app.R
import com.sytalio.app.data.AccessType
import com.sytalio.app.data.Status
import com.sytalio.app.utils.isValidEmail
import com.sytalio.app.utils.showSnackBar
import com.sytalio.app.viewmodel.AccessViewModel
import com.sytalio.app.views.access.AccessActivity
import com.sytalio.app.views.main.MainActivity

class LoginFragment : Fragment() {

    private lateinit var accessVM: AccessViewModel
    /**
     * Each view lookup runs on its first read and is cached for this fragment instance, so it is
     * read only after the view has been inflated.
     */
    private val etEmail : EditText? by lazy { view?.findViewById(R.id.login__et__email) }
    private val etPass : EditText? by lazy { view?.findViewById(R.id.login__et__pass) }

    private val btnForgotPass : Button? by lazy { view?.findViewById(R.id.login__btn__forgot_pass) }
    private val btnRegister : Button? by lazy { view?.findViewById(R.id.login__btn__register) }
    private val btnLogIn : Button? by lazy { view?.findViewById(R.id.login__btn__access) }

    private val pbLoading : ProgressBar? by lazy { view?.findViewById(R.id.login__pb) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast requires the host to be AccessActivity; taking its view model lets every access
        // screen share the same state.
        accessVM = (activity as AccessActivity).getViewModel()
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        btnForgotPass?.setOnClickListener { (activity as AccessActivity).updateContentView(AccessType.FORGOT) }

        // Highlight the last word of the register message
        val text = SpannableStringBuilder(getString(R.string.msg_register))
        val color = ForegroundColorSpan(ContextCompat.getColor(view.context, R.color.blue))
        // The span runs from the last space to the end, so for a message like "No account? Sign
        // up" only " up" is colored.
        text.setSpan(color, text.lastIndexOf(" "), text.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        btnRegister?.text = text
        btnRegister?.setOnClickListener { (activity as AccessActivity).updateContentView(AccessType.REGISTER) }

        btnLogIn?.setOnClickListener {
            val validateMsg = validateInput()
            // validateInput returns a string resource id; R.string.ok means the input passed, and
            // any other id is the message to show.
            if (validateMsg == R.string.ok) accessVM.login(etEmail?.text.toString(), etPass?.text.toString())
            else view.showSnackBar(getString(validateMsg))
        }

        // Bound to viewLifecycleOwner so the observer stops with the view; a null resource or any
        // other status falls into the empty branch.
        accessVM.userLD.observe(viewLifecycleOwner) { resource ->
            when (resource?.status) {
                Status.SUCCESS -> {
                    setLoading(false)
                    startActivity(Intent(activity, MainActivity::class.java))
                    // Finishing the access activity keeps Back on MainActivity from returning to
                    // the login screen.
                    activity?.finish()
                }
                Status.ERROR -> {
                    setLoading(false)
                    showErrorMessage(resource.message)
                }
                Status.LOADING -> setLoading(true)
                else -> { }
            }
        }
    }

    /**
     * Checks run in order: either field empty gives error_user_pass; a badly formed email gives
     * error_user_email_error; the password is only checked for being non-empty.
     */
    private fun validateInput(): Int {
        return if (!etEmail?.text.isNullOrEmpty() && !etPass?.text.isNullOrEmpty()) {
            if (!etEmail?.text.toString().isValidEmail()) R.string.error_user_email_error
            else R.string.ok
        } else R.string.error_user_pass
    }

    private fun showErrorMessage(message : String?) {
        // Returns without showing anything if the fragment no longer has a view.
        val parent = view ?: return
        val msg = if (message.isNullOrEmpty()) getString(R.string.generic_error) else message
        parent.showSnackBar(msg)
    }

    private fun setLoading(state : Boolean) { pbLoading?.visibility = if (state) View.VISIBLE else View.GONE }

    companion object {
        fun newInstance() = LoginFragment()
    }
}
