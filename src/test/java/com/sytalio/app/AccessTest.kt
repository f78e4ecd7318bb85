/*
 * Robolectric tests of the access screen's four flows: login, registration, password recovery and
 * password change. Each test gets its own BackendStub server from BackendTest. Each test opens
 * AccessActivity with an AccessType extra, types into fields by id and clicks, turning the main
 * looper after every click. It then checks the snackbar text, the popup title, the next started
 * activity, the user stored in ComersanApplication.prefs and the account data held by the stub.
 * The checks-in-order tests feed inputs that each fail one check later than the one before, so
 * their order follows the order in which the screen validates.
 */
package com.sytalio.app

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.sytalio.app.application.ComersanApplication
import com.sytalio.app.data.AccessType
import com.sytalio.app.data.User
import com.sytalio.app.views.access.AccessActivity
import com.sytalio.app.views.main.MainActivity
import com.sytalio.app.views.utils.PopUpFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccessTest : BackendTest() {

    private lateinit var activity: AccessActivity

    /**
     * The screen defaults to login. runFor(0) gives the main looper one turn, so the first
     * fragment is attached before a test looks for its views.
     */
    private fun open(type: AccessType = AccessType.LOGIN) {
        val intent = Intent(RuntimeEnvironment.getApplication(), AccessActivity::class.java)
            .putExtra(AccessActivity.PARAM_ACCESS, type)
        activity = Robolectric.buildActivity(AccessActivity::class.java, intent).setup().get()
        runFor(0)
    }

    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        // One looper turn after each click lets the work the click posted run before the next
        // step.
        runFor(0)
    }

    private fun logIn(email: String, pass: String) {
        type(R.id.login__et__email, email)
        type(R.id.login__et__pass, pass)
        click(R.id.login__btn__access)
    }

    @Test
    fun goodCredentialsStoreTheUserAndOpenTheHome() {
        open()
        logIn("lucia@correo.example", "lucia123")
        // The app starts MainActivity and then finishes the access screen. The stub's login answer
        // carries pass = null, so the stored "lucia123" must be the typed password, kept by the
        // app.
        assertEquals(MainActivity::class.java.name, nextStarted().component?.className)
        assertTrue(activity.isFinishing)
        val user = ComersanApplication.prefs?.user
        assertEquals("CLI0001", user?.code)
        assertEquals("lucia123", user?.pass)
    }

    @Test
    fun loginChecksTheFieldsThenTheServerAnswer() {
        open()
        // An empty password is refused locally. "lucia@correo" fails the email format check.
        // "wrong" passes both local checks and is refused by the server with its own message.
        logIn("lucia@correo.example", "")
        assertSnackbar(activity, string(R.string.error_user_pass))
        logIn("lucia@correo", "lucia123")
        assertSnackbar(activity, string(R.string.error_user_email_error))
        logIn("lucia@correo.example", "wrong")
        assertSnackbar(activity, "El email o la contraseña no son correctos")
        // With the server stopped the request fails and the app's connection error shows. None of
        // the attempts above stores a user.
        backend.stop()
        logIn("lucia@correo.example", "lucia123")
        assertSnackbar(activity, "Datos no disponibles")
        assertNull(ComersanApplication.prefs?.user)
    }

    private fun fillRegister(email: String, pass: String, accept: Boolean) {
        type(R.id.register__et__name, "Pablo")
        type(R.id.register__et__last_name, "Ruiz")
        type(R.id.register__et__phone, "611222333")
        type(R.id.register__et__email, email)
        type(R.id.register__et__pass, pass)
        activity.findViewById<CheckBox>(R.id.register__cb__conditions).isChecked = accept
        click(R.id.register__btn__send)
    }

    @Test
    fun aNewAccountGetsTheConfirmationAndGoesBack() {
        open()
        click(R.id.login__btn__register)
        fillRegister("pablo@correo.example", "pablo1", true)
        // Closing the confirmation pops the register fragment, which leaves the login screen. The
        // stub now holds the new account with the password that was typed.
        popUp(activity, string(R.string.register_conf_title)).close()
        waitUntil { activity.supportFragmentManager.findFragmentByTag("REGISTER") == null }
        assertEquals("pablo1", backend.account("pablo@correo.example").pass)
    }

    @Test
    fun registerChecksInOrderThenTheServerAnswer() {
        // The inputs go in this order: all fields empty, an email with no domain dot, a
        // 4-character password "abcd" (rejected; the 5-character "abcde" then passes the length
        // check), conditions left unchecked, and finally an email the stub already has, which only
        // the server can refuse.
        open(AccessType.REGISTER)
        click(R.id.register__btn__send)
        assertSnackbar(activity, string(R.string.complete_all_imput))
        fillRegister("pablo@correo", "pablo1", true)
        assertSnackbar(activity, string(R.string.error_user_email_error))
        fillRegister("pablo@correo.example", "abcd", true)
        assertSnackbar(activity, string(R.string.error_lengh_pass))
        fillRegister("pablo@correo.example", "abcde", false)
        assertSnackbar(activity, string(R.string.error_register_checked_condictions))
        fillRegister("lucia@correo.example", "abcde", true)
        assertSnackbar(activity, "Ya hay una cuenta con ese email")
    }

    @Test
    fun theConditionsLabelOpensThePrivacyLink() {
        open(AccessType.REGISTER)
        // getInfo is called directly and the test waits until the links are in prefs. The label
        // then opens the privacy link exactly as the stub serves it.
        activity.getViewModel().getInfo()
        waitUntil { ComersanApplication.prefs?.infoApp != null }
        click(R.id.register__lb__conditions)
        val intent = nextStarted()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(backend.data.info.privacy, intent.dataString)
    }

    /**
     * Recovers a known account's password from the login screen, closes the confirmation with
     * [closing] and waits to be back at the login screen.
     */
    private fun recoverClosingWith(closing: DialogFragment.() -> Unit) {
        open()
        click(R.id.login__btn__forgot_pass)
        type(R.id.recover__et__email, "lucia@correo.example")
        click(R.id.recover__btn__send)
        popUp(activity, string(R.string.recover_conf_title)).closing()
        // Once the FORGOT tag is gone, the recover fragment has been popped and login shows again.
        waitUntil { activity.supportFragmentManager.findFragmentByTag("FORGOT") == null }
    }

    @Test
    fun aKnownEmailGetsTheRecoveryConfirmation() {
        recoverClosingWith { close() }
        // The register screen opened next shows no confirmation of its own.
        click(R.id.login__btn__register)
        // A second of looper time gives any popup that the screen switch might post the chance to
        // appear before the check.
        runFor(1)
        assertNull(activity.supportFragmentManager.findFragmentByTag(PopUpFragment.POPUP_TAG))
    }

    @Test
    fun aRecoveryConfirmationClosedWithBackIsNotShownAgain() {
        // back() cancels the dialog instead of dismissing it, which is PopUpFragment's onCancel
        // path. Opening recovery again must not bring the old confirmation back.
        recoverClosingWith { back() }
        click(R.id.login__btn__forgot_pass)
        runFor(1)
        assertNull(activity.supportFragmentManager.findFragmentByTag(PopUpFragment.POPUP_TAG))
    }

    @Test
    fun recoveryChecksTheEmailThenTheServerAnswer() {
        // "lucia" fails the local email check. A well-formed address that the stub doesn't know
        // reaches the server and gets its refusal.
        open(AccessType.FORGOT)
        type(R.id.recover__et__email, "lucia")
        click(R.id.recover__btn__send)
        assertSnackbar(activity, string(R.string.error_user_email_error))
        type(R.id.recover__et__email, "nadie@correo.example")
        click(R.id.recover__btn__send)
        assertSnackbar(activity, "No hay ninguna cuenta con ese email")
    }

    private fun updatePass(pass: String, passNew: String, confirm: String) {
        type(R.id.update_pass__et__last_pass, pass)
        type(R.id.update_pass__et__new_pass, passNew)
        type(R.id.update_pass__et__pass_confirm, confirm)
        click(R.id.update_pass__btn__send)
    }

    @Test
    fun aChangedPasswordIsStoredAndHoldsForTheNextLogin() {
        // The update screen works on the stored user, so one is put in prefs first, holding the
        // password the stub expects.
        ComersanApplication.prefs?.user = User(code = "CLI0001", email = "lucia@correo.example", pass = "lucia123")
        open(AccessType.UPDATE)
        updatePass("lucia123", "nueva1", "nueva1")
        popUp(activity, string(R.string.update_conf_title)).close()
        // Closing the confirmation finishes the activity. Both the stored user and the stub's
        // account then hold "nueva1".
        assertTrue(activity.isFinishing)
        assertEquals("nueva1", ComersanApplication.prefs?.user?.pass)
        assertEquals("nueva1", backend.account("lucia@correo.example").pass)
    }

    @Test
    fun passwordChangeChecksInOrderThenTheServerAnswer() {
        ComersanApplication.prefs?.user = User(code = "CLI0001", email = "lucia@correo.example", pass = "lucia123")
        open(AccessType.UPDATE)
        // The inputs go in this order: an empty new password, a 4-character one, a confirmation
        // that differs only in case, then a wrong current password that only the server catches.
        // The stored password is unchanged after the refusal.
        updatePass("lucia123", "", "nueva1")
        assertSnackbar(activity, string(R.string.complete_all_imput))
        updatePass("lucia123", "abcd", "abcd")
        assertSnackbar(activity, string(R.string.error_lengh_pass))
        updatePass("lucia123", "nueva1", "Nueva1")
        assertSnackbar(activity, string(R.string.check_new_pass))
        updatePass("wrong", "nueva1", "nueva1")
        assertSnackbar(activity, "La contraseña actual no es correcta")
        assertEquals("lucia123", ComersanApplication.prefs?.user?.pass)
    }
}
