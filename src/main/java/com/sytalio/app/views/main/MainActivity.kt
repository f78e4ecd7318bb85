/*
 * This screen shows the signed-in user's name, points and personal QR code, read from stored
 * prefs. For company accounts it also turns a bottom sheet into a flow for granting points.
 * Expanding the sheet starts the back-camera scanner; a decoded code plus a typed amount go to
 * AccessViewModel.addPoints; collapsing the sheet releases the camera and clears the entry. Two
 * LiveData observers share one progress bar and the popups: userLD answers the refresh button's
 * login call, and addPointsLD answers addPoints. The scanned code waits in strCodeScan between the
 * decode callback and the add button, and the scanner object is built once and afterwards only
 * restarted.
 */
package com.sytalio.app.views.main

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode
import com.sytalio.app.R
import com.sytalio.app.application.ComersanApplication
import com.sytalio.app.data.AddPointsResponse
import com.sytalio.app.data.Award
import com.sytalio.app.data.Status
import com.sytalio.app.data.User
import com.sytalio.app.utils.setTextCountAnimate
import com.sytalio.app.utils.showSnackBar
import com.sytalio.app.viewmodel.AccessViewModel
import com.sytalio.app.views.utils.MenuView
import com.sytalio.app.views.utils.PopUpConfirmFragment
import com.sytalio.app.views.utils.PopUpFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.util.EnumMap

/**
 * toggleMenu is the listener callback; its body reads vMenu's current visibility rather than the
 * value passed to it.
 */
class MainActivity : AppCompatActivity(), MenuView.OnMenuListener {

    companion object {
        const val TAG = "MainActivity"
    }

    private lateinit var accessVM: AccessViewModel
    /**
     * Each view is looked up lazily on first access, so none may be read before setContentView in
     * onCreate; findViewById returns null for an id missing from the layout, hence the nullable
     * types and safe calls.
     */
    private val lbName: TextView? by lazy { findViewById(R.id.home__lb__name) }


    private val lbPoints: TextView? by lazy { findViewById(R.id.home__lb__point) }
    private val lbLastName: TextView? by lazy { findViewById(R.id.home__lb__last_name) }
    private val imgCode: ImageView? by lazy { findViewById(R.id.home__img__qr) }

    private val imgCodeRead: ImageView? by lazy { findViewById(R.id.add_point__img__confirm) }


    private val btnRefresh: ImageView? by lazy { findViewById(R.id.home__btn__refresh) }

    private val btnMenu: ImageView? by lazy { findViewById(R.id.home__btn__option) }
    private val vMenu: MenuView? by lazy { findViewById(R.id.home__v__menu) }

    private val homeContainer: ConstraintLayout? by lazy { findViewById(R.id.home__container) }


    private val addPointsContainer: ConstraintLayout? by lazy { findViewById(R.id.add_point__container) }
    /**
     * Assigned only in showAddButton, so for non-company users it stays null and the
     * expanded-state checks in onResume and onBackPressed are always false.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<ConstraintLayout>? = null
    private val lbTitleAddPoints: TextView? by lazy { findViewById(R.id.add_point__lb__point) }
    private val etAddPoints: EditText? by lazy { findViewById(R.id.add_point__et__price) }
    private val btnAddPoints: AppCompatButton? by lazy { findViewById(R.id.add_point__btn__add) }


    private val viewFooter: View? by lazy { findViewById(R.id.home__v__footer) }
    /**
     * Loaded from prefs in onCreate and again in every onResume; its code is the merchant code
     * sent to addPoints, and its email and pass are reused by the refresh button.
     */
    private var user: User? = null

    private val scannerView: CodeScannerView? by lazy { findViewById(R.id.add_point__view__bg_qr) }
    private val containerConfirmQRRead: ConstraintLayout? by lazy { findViewById(R.id.add_point__container__read_confirm) }
    /**
     * Created by startScanning the first time the camera is allowed to start; later calls only
     * restart its preview, since releasing resources does not null it.
     */
    private var codeScanner: CodeScanner? = null

    private val pbLoading : ProgressBar? by lazy { findViewById(R.id.home__pb) }


    /**
     * Set by the decode callback and read by the add button; clearAddView resets it to an empty
     * string, which the button's isNullOrEmpty check treats the same as never scanned.
     */
    private var strCodeScan: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the layout inflated
        // afterwards.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)



        // The provider returns the instance kept for this activity across configuration changes.
        accessVM = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        )[AccessViewModel::class.java]


        btnMenu?.setOnClickListener {
            vMenu?.setVisibility()
        }


        user = ComersanApplication.prefs?.user

        lbName?.text = user?.name
        lbLastName?.text = user?.lastName
        // The stored total is shown by counting up from 0, for example from 0 to 250 when points
        // is 250.
        user?.points?.let {
            lbPoints?.setTextCountAnimate(0, it)
        }

        // An award stored with the user opens a popup at start; its OK action calls
        // removeLocalUserAward.
        user?.award?.let {
            showDialogConfirmAward(it)
        }

        showQrCode(user?.code, imgCode)

        // Only accounts with isCompany exactly true get the add-points sheet; a null flag counts
        // as false and hides the container.
        if (user?.isCompany == true) {
            showAddButton()
        } else {
            addPointsContainer?.visibility = View.GONE
        }


        // Refresh repeats the login with the stored credentials, using empty strings when they are
        // absent; the outcome arrives through the userLD observer below.
        btnRefresh?.setOnClickListener {
            accessVM.login(
                user?.email ?: "",
                user?.pass ?: ""
            )
        }


        // LOADING shows the progress bar; SUCCESS hides it, re-animates the returned points from 0
        // and shows any returned award; ERROR hides it and shows the message as a popup. The user
        // field is not replaced here.
        accessVM.userLD.observe(this) {
            it?.let {
                when (it.status) {
                    Status.SUCCESS -> {
                        setLoading(false)

                        it.data?.let { user ->
                            user.points?.let { points ->
                                lbPoints?.setTextCountAnimate(0, points)
                            }
                        }

                        it.data?.let { user ->
                            user.award?.let { award ->
                                showDialogConfirmAward(award)
                            }
                        }


                    }
                    Status.ERROR -> {
                        setLoading(false)
                        showMessage(it.message)


                    }
                    Status.LOADING -> {
                        setLoading(true)

                    }

                    else -> {}
                }
            }
        }


        accessVM.addPointsLD.observe(this) {
            it?.let {
                when (it.status) {
                    Status.SUCCESS -> {
                        setLoading(false)

                        // A success that carries no data returns from the observer lambda without
                        // opening a dialog.
                        val addPointResponse = it.data ?: return@observe
                        showDialogConfirm(addPointResponse)
                    }
                    Status.ERROR -> {
                        setLoading(false)

                        showMessage(it.message)


                    }
                    Status.LOADING -> {
                        setLoading(true)

                    }

                    else -> {}
                }
            }
        }

    }


    /**
     * The configuration is copied with fontScale forced to 1.0, so a device font scale of 1.3
     * still renders text at its unscaled size in this activity.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)
        val override = Configuration(newBase?.resources?.configuration)
        override.fontScale = 1.0f
        applyOverrideConfiguration(override)
    }


    private fun showAddButton() {

        // An empty click listener makes the sheet consume taps, so they do not fall through to the
        // home views underneath.
        addPointsContainer?.setOnClickListener { }
        viewFooter?.visibility = View.GONE
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.add_point__container))
        bottomSheetBehavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {

                Log.d("Bottomshett", "Bottomshett Slide app.....")
            }

            // Only STATE_EXPANDED starts the camera and uses the flat light-blue look. Every other
            // state, including dragging and settling, releases the camera, clears the amount and
            // scanned code, and hides the read confirmation.
            override fun onStateChanged(bottomSheet: View, newState: Int) {

                Log.d("Bottomshett", "Bottomshett Change state.....")
                val colorId  : Int
                val bgRes : Int

                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    colorId = R.color.blue_light
                    bgRes = R.color.blue_light
                    checkAndShowCamera()

                } else {
                    colorId = R.color.blue
                    bgRes = R.drawable.bg_round_top_blue_light
                    cancelShowCamera()
                    clearAddView()
                    containerConfirmQRRead?.visibility = View.GONE

                }
                window.statusBarColor = ContextCompat.getColor(applicationContext, colorId)
                addPointsContainer?.setBackgroundResource(bgRes)

            }
        })


        // Tapping the title collapses an expanded sheet; from any other state, such as collapsed
        // or half-expanded, it expands it.
        lbTitleAddPoints?.setOnClickListener {
            val isMax = bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED

            bottomSheetBehavior?.state =
                if (isMax) BottomSheetBehavior.STATE_COLLAPSED else BottomSheetBehavior.STATE_EXPANDED

        }


        btnAddPoints?.setOnClickListener {
            // A non-empty amount and a scanned code are both required; otherwise the error is
            // shown as a snackbar instead of a popup.
            if (etAddPoints?.text?.toString()?.length != 0 && !strCodeScan.isNullOrEmpty()) {
                Log.d(
                    TAG,
                    "codeComercio: ${(user?.code ?: "")},  codeUser: ${(strCodeScan ?: "")}"
                )
                // The amount is passed as raw text, and the result comes back through addPointsLD.
                accessVM.addPoints(
                    user?.code ?: "",
                    strCodeScan ?: "",
                    etAddPoints?.text.toString()
                )

                // This call must follow addPoints, because the amount has already been read by
                // then. Clicking the title collapses the expanded sheet, whose callback releases
                // the camera and clears the fields; clearAddView then clears them directly as
                // well.
                lbTitleAddPoints?.callOnClick()
                clearAddView()

            } else {
                showMessage(getString(R.string.check_add_point_error), false)
            }
        }


    }

    /**
     * When an award is present, a firework popup comes first and its OK action chains to the
     * points confirmation; without an award the points confirmation opens directly.
     */
    private fun showDialogConfirm(it: AddPointsResponse?) {
        it?.let { response ->
            if (response.award != null) {
                PopUpFragment.newInstance(
                    response.award.name ?: "",
                    response.award.description ?: "",
                    showOkBtn = true,
                    showFireWork = true
                ) {
                    showDialogConfirmPoints(response)
                }.show(supportFragmentManager, PopUpFragment.POPUP_TAG)
            } else {
                showDialogConfirmPoints(response)
            }
        }
    }


    private fun showDialogConfirmPoints(response: AddPointsResponse) {
        // A null physicalCard is passed as false.
        PopUpConfirmFragment.newInstance(
            response.clientName ?: "",
            response.totalPoints,
            response.addedPoints,
            response.physicalCard == true

        ) {

        }.show(supportFragmentManager, PopUpConfirmFragment.POPUP_TAG)

    }

    /**
     * The award popup has no firework, and its OK action tells the view model to remove the
     * locally stored award.
     */
    private fun showDialogConfirmAward(award : Award) {
        PopUpFragment.newInstance(
            award.name ?: "",
            award.description ?: "",
            showOkBtn = true,
            showFireWork = false
        ) {
            accessVM.removeLocalUserAward()

        }.show(supportFragmentManager, PopUpFragment.POPUP_TAG)

    }


    private fun clearAddView() {
        etAddPoints?.setText("")
        strCodeScan = ""

    }



    private fun cancelShowCamera() {
        // Frees the camera but keeps the scanner instance, so the next expansion goes through the
        // restart path in startScanning.
        codeScanner?.releaseResources()
    }


    private fun resumeCamera() {
        codeScanner?.startPreview()
    }

    /**
     * When permission is denied, the request uses code 123, the same code handled in
     * onRequestPermissionsResult, which starts scanning once permission is granted.
     */
    private fun checkAndShowCamera() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_DENIED
        ) {
            // Request camera permission
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                123
            )

        } else {

            startScanning()

        }
    }

    /**
     * Encodes the code into a 400x400 QR bitmap with a quiet-zone margin of 2; any exception
     * during encoding shows the user_code_not_available popup and leaves the image unchanged.
     */
    private fun showQrCode(code: String?, imageView: ImageView?) {
        imageView?.let {
            try {
                val hints =
                    EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
                hints[EncodeHintType.MARGIN] = 2
                val barcodeEncoder = BarcodeEncoder()
                // Generate QR Code Bitmap
                val bitmap = barcodeEncoder.encodeBitmap(
                    code,
                    BarcodeFormat.QR_CODE, 400, 400, hints
                )
                imageView.setImageBitmap(bitmap)
            } catch (e: Exception) {

                showMessage(getString(R.string.user_code_not_available))

            }
        }

    }


    private fun startScanning() {
        // Already initialized. Just start the preview
        if (codeScanner != null) {
            resumeCamera()
            return
        }
        // New initialization
        scannerView?.let { scannerView ->

            codeScanner = CodeScanner(this, scannerView).apply {
                camera = CodeScanner.CAMERA_BACK
                formats = CodeScanner.ALL_FORMATS

                autoFocusMode = AutoFocusMode.SAFE
                // SINGLE mode stops the preview after one decode; it restarts only on the next
                // expand, or a resume with the sheet expanded.
                scanMode = ScanMode.SINGLE
                isAutoFocusEnabled = true
                isFlashEnabled = false
                // The callback leaves the scanner thread through runOnUiThread. It stores the
                // decoded text, shows the confirmation panel with that text drawn back as a QR
                // image, and clears then requests focus on the amount field so it takes focus
                // again.
                decodeCallback = DecodeCallback {
                    runOnUiThread {
                        strCodeScan = it.text

                        containerConfirmQRRead?.visibility = View.VISIBLE

                        showQrCode(strCodeScan, imgCodeRead)

                        etAddPoints?.callOnClick()

                        etAddPoints?.clearFocus()
                        etAddPoints?.requestFocus()

                    }
                }
                // Camera errors become a snackbar that joins the camera_unavailable text and the
                // exception message.
                errorCallback = ErrorCallback {
                    runOnUiThread {
                        val errorMessage = getString(R.string.camera_unavailable) + " " + it.message
                        showMessage(errorMessage, false)
                    }
                }
            }
            codeScanner?.startPreview()

        }


    }

    /**
     * Shows the close icon while vMenu is visible and the user icon otherwise, tinting either
     * white with SRC_IN.
     */
    override fun toggleMenu(visibility: Int) {


        btnMenu?.setImageResource(
            if (vMenu?.visibility == View.VISIBLE) R.drawable.close else R.drawable.user
        )
        btnMenu?.setColorFilter(
            ContextCompat.getColor(
                this,
                android.R.color.white
            ), PorterDuff.Mode.SRC_IN
        )


    }


    override fun onResume() {
        super.onResume()
        // The user is re-read on each resume, so later refresh and add calls use the current
        // prefs. The camera restarts only when the sheet is already expanded, and first creation
        // still goes through checkAndShowCamera.
        user = ComersanApplication.prefs?.user
        // The camera runs only behind the expanded sheet.
        if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) resumeCamera()
    }

    override fun onPause() {
        // The camera is released before super.onPause whenever the activity leaves the foreground,
        // whatever the sheet's state.
        cancelShowCamera()
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            123 -> {
                // An empty grantResults array, as happens when the request is interrupted, is
                // treated like a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScanning()
                } else {
                    showMessage(getString(R.string.camera_permission_cancel), false)

                }
                return
            }
        }
    }


    override fun onBackPressed() {
        // Back first collapses an expanded sheet, and only otherwise goes to the default
        // behaviour.
        if (bottomSheetBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        } else {
            super.onBackPressed()
        }
    }


    private fun setLoading(state: Boolean) {
        pbLoading?.visibility = if (state) View.VISIBLE else View.GONE
    }

    /**
     * Both null and empty messages become generic_error: an empty string is caught by ifEmpty, and
     * null skips it and falls to the elvis branch. The popup is the default; otherwise a snackbar
     * is shown on homeContainer for the given duration.
     */
    private fun showMessage(message: String?, isPopUp :Boolean = true, time: Int = Snackbar.LENGTH_LONG) {

        val messageError = message?.ifEmpty {
            return@ifEmpty getString(R.string.generic_error)
        }?:(message?:  getString(R.string.generic_error))

        if(isPopUp){
            PopUpFragment.newInstance(
                getString(R.string.error),
                messageError
            ) {

            }.show(supportFragmentManager, PopUpFragment.POPUP_TAG)

        }else{
            homeContainer?.showSnackBar(messageError,time,)
        }

    }



}
