/*
 * Robolectric tests of the home screen, as seen by a client and by a company account. A client
 * sees its name, its points and a QR of its code. A company opens the add-points sheet, which
 * reads a code from the PNG whose path is in the system property CodeScanner.IMAGE_PROPERTY.
 * cameraSees writes that PNG, and tearDown clears the property after each test so the next one
 * starts with no image. Amounts then go to the BackendStub server, and the tests compare the
 * screens with the stub's account points. The menu tests check the intents started for the links,
 * for the password change and for logout.
 */
package com.sytalio.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.budiyev.android.codescanner.CodeScanner
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.sytalio.app.application.ComersanApplication
import com.sytalio.app.data.AccessType
import com.sytalio.app.data.Award
import com.sytalio.app.data.InfoApp
import com.sytalio.app.data.User
import com.sytalio.app.utils.URL_WEB_SITE
import com.sytalio.app.views.access.AccessActivity
import com.sytalio.app.views.main.MainActivity
import com.sytalio.app.views.utils.PopUpConfirmFragment
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode gives bitmaps real pixels, so generated QR images can be read back by
 * decode.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainTest : BackendTest() {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * The positional arguments follow User's order: code, name, lastName, phone, email, pass,
     * points, token, isCompany. The client's 80 points match the stub's figure, which later tests
     * assert.
     */
    private val client = User("CLI0001", "Lucía", "García Pérez", "600111222", "lucia@correo.example", "lucia123", 80, null, false)
    private val company = User("EMP0001", "Panadería", "La Espiga", "900333444", "tienda@espiga.example", "espiga123", 0, null, true)

    @After
    fun tearDown() {
        System.clearProperty(CodeScanner.IMAGE_PROPERTY)
    }

    private fun open(user: User) {
        ComersanApplication.prefs?.user = user
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // A second of looper time lets home read the stored user and receive its first server
        // answer.
        runFor(1)
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        runFor(0)
    }

    /**
     * Copies the ImageView's bitmap into ARGB ints and decodes it with ZXing. If no code is found,
     * ZXing throws NotFoundException, which fails the test.
     */
    private fun decode(image: ImageView): String {
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    /** The "camera" of the code-scanner stand-in sees the QR of this code. */
    private fun cameraSees(code: String) {
        val bytes = ByteArrayOutputStream()
        // A 400×400 QR saved as PNG, which is lossless; Android ignores the quality argument for
        // PNG.
        BarcodeEncoder().encodeBitmap(code, BarcodeFormat.QR_CODE, 400, 400)
            .compress(Bitmap.CompressFormat.PNG, 100, bytes)
        val file = File.createTempFile("camera", ".png").apply { deleteOnExit() }
        file.writeBytes(bytes.toByteArray())
        System.setProperty(CodeScanner.IMAGE_PROPERTY, file.path)
    }

    private fun openSheetAndScan(code: String) {
        // The permission is granted first, so tapping the sheet label starts scanning instead of
        // asking for the camera; aDeniedCameraShowsItsMessage covers the asking path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        cameraSees(code)
        click(R.id.add_point__lb__point)
        val confirm = activity.findViewById<View>(R.id.add_point__container__read_confirm)
        // The confirmation area appears once a code is read. The QR it shows must decode back to
        // the scanned code.
        waitUntil { confirm.visibility == View.VISIBLE }
        assertEquals(code, decode(activity.findViewById(R.id.add_point__img__confirm)))
    }

    private fun addPoints(amount: String) {
        activity.findViewById<EditText>(R.id.add_point__et__price).setText(amount)
        click(R.id.add_point__btn__add)
    }

    @Test
    fun homeShowsTheUserAndRefreshShowsTheNewPoints() {
        open(client)
        assertEquals("Lucía", text(R.id.home__lb__name))
        assertEquals("García Pérez", text(R.id.home__lb__last_name))
        // The name fields are shown from prefs at once, but the points come from the server, so
        // that label is polled. A client never gets the add-points container.
        waitUntil { text(R.id.home__lb__point) == "80" }
        assertEquals("CLI0001", decode(activity.findViewById(R.id.home__img__qr)))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.add_point__container).visibility)

        // Raising the stub's points and refreshing proves that the label is fetched again rather
        // than kept.
        backend.account("lucia@correo.example").points = 150
        click(R.id.home__btn__refresh)
        waitUntil { text(R.id.home__lb__point) == "150" }
    }

    @Test
    fun aPendingAwardShowsAndOkRemovesIt() {
        // An award on the stored user shows as a popup titled with its name. OK clears the award
        // from prefs.
        open(client.copy(award = Award("1", "Café gratis", "Un café gratis")))
        popUp(activity, "Café gratis").ok()
        assertNull(ComersanApplication.prefs?.user?.award)
    }

    @Test
    fun aCompanyScansAClientAndAddsPoints() {
        open(company)
        openSheetAndScan("CLI0001")
        addPoints("120")
        // 80 + 120 first reaches the award of 100 points: its popup comes first.
        popUp(activity, "Café gratis").ok()
        // The points popup is a PopUpConfirmFragment under its own tag, titled have_enter for a
        // positive amount. It shows "120 pt" and the client's full name at once. The total 80 +
        // 120 = 200 arrives later, so it is polled, and the stub must hold the same 200.
        val points = popUp(activity, string(R.string.have_enter), PopUpConfirmFragment.POPUP_TAG).requireView()
        assertEquals("120 pt", points.findViewById<TextView>(R.id.popup__lb__points).text.toString())
        assertEquals("Lucía García Pérez", points.findViewById<TextView>(R.id.popup__lb__name_user).text.toString())
        waitUntil { points.findViewById<TextView>(R.id.popup__lb__points_total).text.toString() == "200" }
        assertEquals(200, backend.account("lucia@correo.example").points)
    }

    @Test
    fun theCameraStaysOffBehindACollapsedSheetOnResume() {
        open(company)
        openSheetAndScan("CLI0001")
        // A second tap collapses the sheet. After pause and resume the read confirmation must stay
        // hidden.
        click(R.id.add_point__lb__point)
        controller.pause().resume()
        runFor(1)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.add_point__container__read_confirm).visibility)
    }

    @Test
    fun aNegativeAmountShowsTheDiscountTitle() {
        open(company)
        openSheetAndScan("CLI0001")
        // A negative amount takes 80 − 30 = 50 in the stub. The popup shows the amount without its
        // sign, "30 pt", under the have_discount title.
        addPoints("-30")
        val points = popUp(activity, string(R.string.have_discount), PopUpConfirmFragment.POPUP_TAG).requireView()
        assertEquals("30 pt", points.findViewById<TextView>(R.id.popup__lb__points).text.toString())
        assertEquals(50, backend.account("lucia@correo.example").points)
    }

    @Test
    fun addingPointsNeedsAScanAndAnAmount() {
        open(company)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        click(R.id.add_point__lb__point)
        // With no image property set, scanning fails with camera_unavailable followed by the
        // scanner's reason, which names the empty path.
        assertSnackbar(activity, string(R.string.camera_unavailable) + " no camera image at ''")
        addPoints("25")
        assertSnackbar(activity, string(R.string.check_add_point_error))
        // This collapses the sheet opened above, so the click inside openSheetAndScan opens it
        // again and scans.
        click(R.id.add_point__lb__point)
        openSheetAndScan("CLI0001")
        addPoints("")
        assertSnackbar(activity, string(R.string.check_add_point_error))
        // Both refused attempts, one without a scan and one with an empty amount, leave the stub's
        // 80 points untouched.
        assertEquals(80, backend.account("lucia@correo.example").points)
    }

    @Test
    fun aDeniedCameraShowsItsMessage() {
        open(company)
        click(R.id.add_point__lb__point)
        // Without a grant, the click requests CAMERA. The denial is then delivered by calling
        // onRequestPermissionsResult directly.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        activity.onRequestPermissionsResult(123, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertSnackbar(activity, string(R.string.camera_permission_cancel))
    }

    @Test
    fun theMenuShowsTheUserOpensTheLinksAndLogsOut() {
        // The links are put in prefs before opening, so the menu has them without waiting for a
        // fetch.
        ComersanApplication.prefs?.infoApp = backend.data.info
        open(client)
        val menu = activity.findViewById<View>(R.id.home__v__menu)
        click(R.id.home__btn__option)
        assertEquals(View.VISIBLE, menu.visibility)
        assertEquals(listOf("Lucía", "García Pérez", "lucia@correo.example"),
            listOf(text(R.id.menu__lb__name), text(R.id.menu__lb__last_name), text(R.id.menu__lb__email)))
        click(R.id.menu__btn__about)
        assertEquals(backend.data.info.about, nextStarted().dataString)
        click(R.id.menu__v__background)
        assertEquals(View.GONE, menu.visibility)

        click(R.id.home__btn__option)
        click(R.id.menu__btn__set_pass)
        assertEquals(AccessType.UPDATE, nextStarted().getSerializableExtra(AccessActivity.PARAM_ACCESS))
        // The password change starts AccessActivity in UPDATE mode and keeps home open. Logout
        // below starts it in LOGIN mode, finishes home and clears the stored user.
        assertFalse(activity.isFinishing)

        click(R.id.home__btn__option)
        click(R.id.menu__btn__logout)
        assertEquals(AccessType.LOGIN, nextStarted().getSerializableExtra(AccessActivity.PARAM_ACCESS))
        assertTrue(activity.isFinishing)
        assertNull(ComersanApplication.prefs?.user)
    }

    @Test
    fun anEmptyLinkOpensTheWebSite() {
        // An empty help link makes the menu open URL_WEB_SITE instead.
        ComersanApplication.prefs?.infoApp = InfoApp(help = "")
        open(client)
        click(R.id.home__btn__option)
        click(R.id.menu__btn__help)
        assertEquals(URL_WEB_SITE, nextStarted().dataString)
    }
}
