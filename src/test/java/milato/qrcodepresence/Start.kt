package milato.qrcodepresence

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Starts the app under Robolectric as Android does and prints what its main screen shows.
// -Dclient=… and -Dterminal=… write a saved client and terminal first.
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val files = RuntimeEnvironment.getApplication().filesDir
        for (name in listOf("client", "terminal")) {
            System.getProperty(name)?.let { File(files, "$name.par").writeText(it) }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        show(activity.findViewById(android.R.id.content))
    }

    private fun show(view: View) {
        if (view is TextView) println("${view.resources.getResourceEntryName(view.id)}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
