// Stand-in for the code-scanner library com.budiyev.android.codescanner (not served by any registry
// here), with only the members MainActivity calls. Its "camera" is the image file named by the
// system property codescanner.image: startPreview() decodes it with ZXing off the main thread and
// hands the result to decodeCallback; with no image (no camera) errorCallback gets an error.
package com.budiyev.android.codescanner

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.FrameLayout
import android.util.AttributeSet
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import java.io.File
import java.io.FileNotFoundException

/** The preview area in the layout; the stand-in draws nothing in it. */
class CodeScannerView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

enum class AutoFocusMode { SAFE }

enum class ScanMode { SINGLE }

fun interface DecodeCallback {
    fun onDecoded(result: Result)
}

fun interface ErrorCallback {
    fun onError(error: Throwable)
}

class CodeScanner(context: Context, view: CodeScannerView) {

    var camera: Int = CAMERA_BACK
    var formats: List<BarcodeFormat> = ALL_FORMATS
    var autoFocusMode: AutoFocusMode = AutoFocusMode.SAFE
    var scanMode: ScanMode = ScanMode.SINGLE
    var isAutoFocusEnabled: Boolean = true
    var isFlashEnabled: Boolean = false
    var decodeCallback: DecodeCallback? = null
    var errorCallback: ErrorCallback? = null

    @Volatile
    private var preview: Thread? = null

    /** Looks once at the "camera" image, in ScanMode.SINGLE, on a thread of its own. */
    fun startPreview() {
        releaseResources()
        val thread = Thread {
            try {
                val result = decode(File(System.getProperty(IMAGE_PROPERTY) ?: ""))
                if (result != null && preview === Thread.currentThread()) decodeCallback?.onDecoded(result)
            } catch (e: Exception) {
                if (preview === Thread.currentThread()) errorCallback?.onError(e)
            }
        }
        preview = thread
        thread.start()
    }

    /** Stops the preview: a decode still under way reports nothing. */
    fun releaseResources() {
        preview = null
    }

    private fun decode(image: File): Result? {
        if (!image.isFile) throw FileNotFoundException("no camera image at '${image.path}'")
        val bytes = image.readBytes()
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalStateException("unreadable camera image '${image.path}'")
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return try {
            MultiFormatReader().decode(
                BinaryBitmap(HybridBinarizer(source)),
                mapOf(DecodeHintType.POSSIBLE_FORMATS to formats)
            )
        } catch (e: NotFoundException) {
            null
        }
    }

    companion object {
        const val IMAGE_PROPERTY = "codescanner.image"
        const val CAMERA_BACK = 0
        val ALL_FORMATS: List<BarcodeFormat> = BarcodeFormat.values().toList()
    }
}
