/*
 * Stands in for ML Kit's barcode scanner, whose native detector cannot load under Robolectric.
 * ShadowBarcodeScanning, registered for a test with @Config(shadows = [...]), makes
 * BarcodeScanning.getClient hand out ZxingBarcodeScanner, which reads the QR code in the image's
 * pixels with ZXing and answers as a completed Task, the way the app's scan paths expect.
 * ShadowBarcodeScanning.register(context) also sets up ML Kit's context with its common parts, as
 * ML Kit's init provider does on a device, since InputImage reports to it. ShadowImagesMedia
 * reads the picked picture's real pixels where Robolectric's MediaStore hands out a blank bitmap.
 */
package dev.beldevio.stubs.qr

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.media.Image
import android.net.Uri
import android.provider.MediaStore
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.google.mlkit.vision.interfaces.Detector
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** `BarcodeScanning.getClient(...)` → [ZxingBarcodeScanner]. */
@Implements(BarcodeScanning::class)
class ShadowBarcodeScanning {
    companion object {
        fun register(context: Context) {
            MlKitContext.initializeIfNeeded(context, listOf(CommonComponentRegistrar(), VisionCommonRegistrar()))
        }

        @JvmStatic @Implementation
        fun getClient(options: BarcodeScannerOptions): BarcodeScanner = ZxingBarcodeScanner()

        @JvmStatic @Implementation
        fun getClient(): BarcodeScanner = ZxingBarcodeScanner()
    }
}

/** `MediaStore.Images.Media.getBitmap` decodes the stream behind the uri, as the platform does. */
@Implements(MediaStore.Images.Media::class)
class ShadowImagesMedia {
    companion object {
        @JvmStatic @Implementation
        fun getBitmap(cr: ContentResolver, url: Uri): Bitmap = cr.openInputStream(url)!!.use { BitmapFactory.decodeStream(it) }
    }
}

/** Reads QR codes from bitmap-backed images (album picks); camera frames are not taken. */
class ZxingBarcodeScanner : BarcodeScanner {
    override fun process(image: InputImage): Task<List<Barcode>> = process(image.bitmapInternal!!, image.rotationDegrees)

    override fun process(bitmap: Bitmap, rotationDegrees: Int): Task<List<Barcode>> {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: NotFoundException) {
            return Tasks.forResult(emptyList())
        }
        return Tasks.forResult(listOf(Barcode(QrSource(text))))
    }

    override fun close() = Unit
    override fun getDetectorType(): Int = Detector.TYPE_BARCODE_SCANNING
    override fun getOptionalFeatures(): Array<Feature> = emptyArray()
    override fun process(image: MlImage): Task<List<Barcode>> = throw UnsupportedOperationException("camera frames")
    override fun process(image: Image, rotationDegrees: Int): Task<List<Barcode>> = throw UnsupportedOperationException("camera frames")
    override fun process(image: Image, rotationDegrees: Int, matrix: Matrix): Task<List<Barcode>> = throw UnsupportedOperationException("camera frames")
    override fun process(buffer: ByteBuffer, width: Int, height: Int, rotationDegrees: Int, format: Int): Task<List<Barcode>> =
        throw UnsupportedOperationException("camera frames")

    /** One decoded QR code: its text as raw and display value. */
    private class QrSource(private val text: String) : BarcodeSource {
        override fun getFormat() = Barcode.FORMAT_QR_CODE
        override fun getValueType() = Barcode.TYPE_TEXT
        override fun getRawValue() = text
        override fun getDisplayValue() = text
        override fun getRawBytes() = text.toByteArray()
        override fun getBoundingBox(): Rect? = null
        override fun getCornerPoints(): Array<Point>? = null
        override fun getCalendarEvent(): Barcode.CalendarEvent? = null
        override fun getContactInfo(): Barcode.ContactInfo? = null
        override fun getDriverLicense(): Barcode.DriverLicense? = null
        override fun getEmail(): Barcode.Email? = null
        override fun getGeoPoint(): Barcode.GeoPoint? = null
        override fun getPhone(): Barcode.Phone? = null
        override fun getSms(): Barcode.Sms? = null
        override fun getUrl(): Barcode.UrlBookmark? = null
        override fun getWifi(): Barcode.WiFi? = null
    }
}
