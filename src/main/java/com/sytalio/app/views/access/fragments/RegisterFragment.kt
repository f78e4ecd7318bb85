/*
 * A registration screen that reads name, last name, phone, email and password, checks them
 * locally, and passes them to the AccessViewModel taken from the hosting AccessActivity. Results
 * come back through registerResultLD. That result toggles the progress bar, shows errors as
 * snackbars, and on success opens a confirmation popup that resets the LiveData and goes back. The
 * lazy view lookups keep whatever they first return, so they must first be read once the view
 * exists.
 */
package com.sytalio.app.views.access.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.sytalio.app.R
import com.sytalio.app.application.ComersanApplication
import com.sytalio.app.data.Resource
import com.sytalio.app.data.Status
import com.sytalio.app.utils.isValidEmail
import com.sytalio.app.utils.openInChromeCustomTab
import com.sytalio.app.utils.showSnackBar
import com.sytalio.app.viewmodel.AccessViewModel
import com.sytalio.app.views.access.AccessActivity
import com.sytalio.app.views.utils.PopUpFragment

class RegisterFragment : Fragment(), DialogInterface.OnDismissListener {

  companion object {
    fun newInstance() = RegisterFragment()
  }

  lateinit var accessVM: AccessViewModel

  private val btnBack by lazy { view?.findViewById<ImageView>(R.id.register__btn__back) }
  private val etName by lazy { view?.findViewById<EditText>(R.id.register__et__name) }
  private val etLastName by lazy { view?.findViewById<EditText>(R.id.register__et__last_name) }
  private val etPhone by lazy { view?.findViewById<EditText>(R.id.register__et__phone) }
  private val etEmail by lazy { view?.findViewById<EditText>(R.id.register__et__email) }
  private val etPass by lazy { view?.findViewById<EditText>(R.id.register__et__pass) }
  private val btnRegister by lazy { view?.findViewById<Button>(R.id.register__btn__send) }

  private val cbConditions by lazy { view?.findViewById<CheckBox>(R.id.register__cb__conditions) }
  private val lbConditions by lazy { view?.findViewById<TextView>(R.id.register__lb__conditions) }

  private val pbLoading by lazy { view?.findViewById<ProgressBar>(R.id.register__pb) }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // The host must be an AccessActivity, otherwise this cast throws. The ViewModel is therefore
    // shared with the activity rather than owned by this fragment.
    val activity = this.activity as AccessActivity
    accessVM = activity.getViewModel()
    return inflater.inflate(R.layout.fragment_register, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    btnBack?.setOnClickListener {
      activity?.onBackPressed()
    }

    // Highlight the last word of the conditions label
    val spannable = android.text.SpannableStringBuilder(getString(R.string.txt_accep_conditions))
    val foregroundColorSpan =
      ForegroundColorSpan(ContextCompat.getColor(view.context, R.color.blue))
    // The span runs from the last space to the end, so "Accept conditions" colours " conditions"
    // including its leading space. The string needs at least one space, otherwise the start index
    // would be -1.
    spannable.setSpan(
      foregroundColorSpan,
      spannable.lastIndexOf(" "),
      spannable.length,
      android.text.Spannable.SPAN_EXCLUSIVE_INCLUSIVE
    )
    lbConditions?.text = spannable

    lbConditions?.typeface = ResourcesCompat.getFont(context!!, R.font.montserrat_semi_bold)

    lbConditions?.setOnClickListener {
      context?.let {
        it.openInChromeCustomTab(
          ComersanApplication.prefs?.infoApp?.privacy
        )
      }
    }

    btnRegister?.setOnClickListener {
      val msg = validateInput()
      // validateInput returns a string resource id, and R.string.ok serves as the marker that
      // every check passed. Any other id is shown as the error text.
      if (msg == R.string.ok) {
        accessVM.register(
          etName?.text.toString(),
          etLastName?.text.toString(),
          etPhone?.text.toString(),
          etEmail?.text.toString(),
          etPass?.text.toString()
        )
      } else {
        view.showSnackBar(getString(msg))
      }
    }

    // Observing with viewLifecycleOwner ties the subscription to this view. If the view is
    // recreated, the last posted value is delivered again.
    accessVM.registerResultLD.observe(viewLifecycleOwner) { resource ->
      resource?.let {
        when (resource.status) {
          Status.SUCCESS -> {
            setLoading(false)
            activity?.supportFragmentManager?.let { fm ->
              PopUpFragment.newInstance(
                title = getString(R.string.register_conf_title),
                msg = getString(R.string.register_conf_msg),
              ) {
                // Replacing SUCCESS with a complete resource means a later observer gets a status
                // that falls into the empty else branch. Otherwise it would replay the popup.
                accessVM.registerResultLD.postValue(Resource.complete(null))
                activity?.onBackPressed()
              }.show(fm, PopUpFragment.POPUP_TAG)
            } ?: view.showSnackBar(getString(R.string.register_conf_msg))
          }
          Status.ERROR -> {
            setLoading(false)
            showErrorMessage(resource.message)
          }
          Status.LOADING -> setLoading(true)
          else -> {}
        }
      }
    }
  }

  /**
   * Checks run in order and the first failure wins. For example, filled fields with a bad email
   * and an unchecked box yield the email error, not the conditions error.
   */
  private fun validateInput(): Int {
    return if (etName?.text.isNullOrEmpty() ||
      etLastName?.text.isNullOrEmpty() ||
      etPhone?.text.isNullOrEmpty() ||
      etEmail?.text.isNullOrEmpty() ||
      etPass?.text.isNullOrEmpty()
    ) {
      R.string.complete_all_imput
    } else if (!etEmail?.text.toString().isValidEmail()) {
      R.string.error_user_email_error
    } else if (etPass?.text?.length!! < AccessActivity.MIN_LENGTH_PASS) {
      R.string.error_lengh_pass
    } else if (cbConditions?.isChecked == true) {
      R.string.ok
    } else {
      R.string.error_register_checked_condictions
    }
  }

  /**
   * A null or empty server message falls back to the generic error text.
   */
  private fun showErrorMessage(message: String?) {
    view?.let {
      it.showSnackBar(if (message.isNullOrEmpty()) getString(R.string.generic_error) else message)
    }
  }

  private fun setLoading(state: Boolean) {
    pbLoading?.visibility = if (state) View.VISIBLE else View.GONE
  }

  /**
   * Dismissal is routed through the back button's click handler, so it behaves exactly like
   * pressing back.
   */
  override fun onDismiss(dialog: DialogInterface?) {
    btnBack?.callOnClick()
  }
}
