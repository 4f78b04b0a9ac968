package milato.qrcodepresence

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

// Starts the app under Robolectric as Android does and prints its main screen and last toast.
// -Dclient=… and -Dterminal=… write a saved client and terminal first; -Dlicence=… enters a
// licence; -Dbadge=… scans the QR code of that badge at -Dlat=… -Dlon=….
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        for (name in listOf("client", "terminal")) {
            // Written before the launch so MainActivity reads them when it starts.
            System.getProperty(name)?.let { File(RuntimeEnvironment.getApplication().filesDir, "$name.par").writeText(it) }
        }
        val activity = launch()
        System.getProperty("licence")?.let {
            activity.enter(R.id.lb_dialog_licence, R.id.et_licence, it)
            // The outcome is not checked; whatever toast appears is printed.
            idleUntil { ShadowToast.getLatestToast() != null }
        }
        System.getProperty("badge")?.let {
            activity.scan(qrCode(it), System.getProperty("lat", "0").toDouble(), System.getProperty("lon", "0").toDouble())
            // Without a server this gives up after 10 s and the unsent count is printed.
            idleUntil { activity.text(R.id.tv_in_memory) == "0" }
        }
        show(activity.findViewById(android.R.id.content))
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
    }

    private fun show(view: View) {
        if (view is TextView) println("${view.resources.getResourceEntryName(view.id)}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}

// Android's part, for the start and the tests: the launch, the user's taps, the camera, the location

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

// Runs the main looper until done() holds, for at most 10 s of OkHttp's own threads
fun idleUntil(done: () -> Boolean): Boolean {
    // 200 rounds with 50 ms sleeps give about 10 s at most.
    repeat(200) {
        // Runs posted callbacks before each check, so a result already delivered is seen at once.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}

fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

// Taps the label, types the value in the dialog and presses OK
fun MainActivity.enter(label: Int, field: Int, value: String): AlertDialog {
    findViewById<View>(label).performClick()
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    dialog.findViewById<EditText>(field).setText(value)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    // Lets what the OK button posted run before the caller checks.
    shadowOf(Looper.getMainLooper()).idle()
    return dialog
}

// Taps the scan button; ScanQrCodeActivity is given the location and the camera's picture
fun MainActivity.scan(picture: Bitmap, lat: Double, lon: Double) {
    val location = Location(LocationManager.GPS_PROVIDER)
    location.latitude = lat
    location.longitude = lon
    // Must precede the tap: ScanQrCodeActivity asks for the permission and reads the location as
    // soon as it is created.
    shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(getSystemService(LocationManager::class.java)).setLastKnownLocation(location.provider, location)
    findViewById<View>(R.id.start_scan_button).performClick()
    val started = shadowOf(this).nextStartedActivityForResult.intent
    val scanner = shadowOf(Robolectric.buildActivity(ScanQrCodeActivity::class.java, started).setup().get())
    // Answers its camera request; TakePicturePreview reads the bitmap from the "data" extra.
    scanner.receiveResult(scanner.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("data", picture))
    // Hands back the scanner's result, RESULT_CANCELED with no intent when no QR code was read.
    shadowOf(this).receiveResult(started, scanner.resultCode, scanner.resultIntent)
}

fun qrCode(text: String): Bitmap {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
    // Index it is x = it % 200, y = it / 200, row by row as createBitmap expects.
    val pixels = IntArray(200 * 200) { if (matrix[it % 200, it / 200]) Color.BLACK else Color.WHITE }
    return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888)
}
