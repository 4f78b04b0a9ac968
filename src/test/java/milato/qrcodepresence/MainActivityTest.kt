package milato.qrcodepresence

import android.app.AlertDialog
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val files = RuntimeEnvironment.getApplication().filesDir

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    // Taps the label, types the value in the dialog's field and presses OK; returns the dialog
    private fun MainActivity.enter(label: Int, field: Int, value: String): AlertDialog {
        findViewById<TextView>(label).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(field).setText(value)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    @Test
    fun startShowsSavedClientTerminalAndUnsentPunches() {
        File(files, "client.par").writeText("C42")
        File(files, "terminal.par").writeText("T7")
        File(files, "a.txt").writeText("pointage")
        File(files, "b.txt").writeText("pointage")
        val activity = launch()
        assertEquals("C42", activity.text(R.id.tv_client))
        assertEquals("T7", activity.text(R.id.tv_terminal))
        assertEquals("2", activity.text(R.id.tv_in_memory))
    }

    @Test
    fun terminalDialogSavesTerminalButNotAnEmptyOne() {
        val activity = launch()
        activity.enter(R.id.lb_dialog_terminal, R.id.et_terminal, "")
        assertFalse(File(files, "terminal.par").exists())
        val dialog = activity.enter(R.id.lb_dialog_terminal, R.id.et_terminal, "T9")
        assertEquals("Définissez votre Terminal", shadowOf(dialog).title)
        assertEquals("T9", activity.text(R.id.tv_terminal))
        assertEquals("T9", File(files, "terminal.par").readText())
    }
}
