/*
 * Gets a badge's QR code and the phone's position for whoever started this screen. On first
 * creation it asks for fine location permission, and the answer's callback reads the last known
 * GPS fix into lat and lon. That callback then opens the camera preview, so the position is always
 * read before the picture is taken. The picture callback decodes the QR code with ZXing and
 * returns its text with the two coordinates. With no picture or no readable code it sets no
 * result, so the caller gets RESULT_CANCELED, and the screen closes either way.
 */
package milato.qrcodepresence

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.LocationManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.google.zxing.BinaryBitmap
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class ScanQrCodeActivity : ComponentActivity() {

    /**
     * Stay 0.0 when permission is refused or GPS has no cached fix, and are then returned as is.
     */
    private var lat = 0.0
    private var lon = 0.0

    // Picture from the camera: hand back the QR code read in it and the location (else canceled)
    private val takePicture =
        registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
            bitmap?.let { readQrCode(it) }?.let {
                setResult(Activity.RESULT_OK, Intent().putExtra("qr_code_key", it)
                    .putExtra("lat_key", lat).putExtra("lon_key", lon))
            }
            // Called on both paths, so one picture always ends the scan, whether it succeeded or
            // not.
            finish()
        }

    // Location permission answered: take the last known location, then the picture
    private val requestLocation =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
                // Reads only the cached fix and asks for no new one, so it can be null right after
                // boot.
                locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let {
                    lat = it.latitude
                    lon = it.longitude
                }
            }
            // Launched even when permission is denied, so scanning still works with 0.0
            // coordinates.
            takePicture.launch(null)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the Activity Result API redelivers any pending answer, so asking again
        // would start a second request.
        if (savedInstanceState == null) {
            requestLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // Decode the QR code of the picture, null when there is none
    private fun readQrCode(bitmap: Bitmap): String? {
        // One ARGB int per pixel with stride = width, e.g. 200×200 gives 40000 packed entries.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return try {
            // HybridBinarizer thresholds the grey levels locally, and decode throws a
            // ReaderException subclass when no readable code is found.
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            null
        }
    }
}
