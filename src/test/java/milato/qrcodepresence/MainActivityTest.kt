/*
 * Robolectric tests that drive MainActivity through the launch, enter, scan, idleUntil and qrCode
 * helpers of Start.kt. State lives in the app's files directory, where *.par files hold the client
 * and terminal and *.txt files hold unsent punches, and in a MockWebServer on port 5051. Tests
 * that need answers enqueue them, then start the server on that fixed port. The server is shut
 * down after each test, and a test that never starts it checks the unreachable case. Network
 * replies arrive on OkHttp threads, so results are awaited with idleUntil rather than one looper
 * idle.
 */
package milato.qrcodepresence

import android.graphics.Bitmap
import android.view.View
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val files = RuntimeEnvironment.getApplication().filesDir
    private val server = MockWebServer()

    @After
    fun stopServer() = server.shutdown()

    private fun save(name: String, text: String) = File(files, name).writeText(text)

    private fun configure() {
        save("client.par", "C42")
        save("terminal.par", "T7")
    }

    /**
     * Counts only .txt names, so the .par files never count as punches.
     */
    private fun punchFiles() = files.list()!!.filter { it.endsWith(".txt") }

    /**
     * Polls because the toast is posted only after the HTTP reply comes back.
     */
    private fun toastShows(text: String) = idleUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun startShowsSavedClientTerminalAndUnsentPunches() {
        configure()
        save("a.txt", "pointage")
        save("b.txt", "pointage")
        val activity = launch()
        // Two .txt files give an in-memory count of "2".
        assertEquals(listOf("C42", "T7", "2"), listOf(R.id.tv_client, R.id.tv_terminal, R.id.tv_in_memory).map { activity.text(it) })
    }

    @Test
    fun terminalDialogSavesTerminalButNotAnEmptyOne() {
        val activity = launch()
        // An empty value is tried first and must create no file; the dialog returned by the second
        // entry gives the title.
        activity.enter(R.id.lb_dialog_terminal, R.id.et_terminal, "")
        assertFalse(File(files, "terminal.par").exists())
        assertEquals("Définissez votre Terminal", shadowOf(activity.enter(R.id.lb_dialog_terminal, R.id.et_terminal, "T9")).title)
        assertEquals("T9", activity.text(R.id.tv_terminal))
        assertEquals("T9", File(files, "terminal.par").readText())
    }

    @Test
    fun licenceIsAskedOfTheServerAndRefused() {
        server.enqueue(MockResponse().setBody("{}"))
        server.start(5051)
        // The quote in "AB'12" checks SQL escaping: the query must hold it doubled, and the "{}"
        // answer must be refused.
        assertEquals("Entrez votre licence", shadowOf(launch().enter(R.id.lb_dialog_licence, R.id.et_licence, "AB'12")).title)
        // takeRequest gives null after 10 s with no request, so the !! fails the test.
        val sql = server.takeRequest(10, TimeUnit.SECONDS)!!.requestUrl!!.queryParameter("sql")!!
        assertTrue(sql, sql.contains("licence_key='AB''12'"))
        assertTrue(toastShows("Licence incorrecte"))
        assertFalse(File(files, "client.par").exists())
    }

    @Test
    fun unreachableServerShowsTheError() {
        // No server is listening, so the connection fails and the error toast names port 5051.
        launch().enter(R.id.lb_dialog_licence, R.id.et_licence, "AB12")
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast()?.contains("5051") == true })
    }

    @Test
    fun scanNeedsClientThenTerminal() {
        // The first pass has no client and expects the licence toast, then writes client.par; the
        // second pass has no terminal, and neither pass may start the scanner.
        for ((file, toast) in listOf("client.par" to "Veuillez entrer votre licence", "terminal.par" to "Veuillez définir votre terminal")) {
            val activity = launch()
            activity.findViewById<View>(R.id.start_scan_button).performClick()
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(activity).nextStartedActivity)
            save(file, "X")
        }
    }

    @Test
    fun scannedBadgeIsSentWithClientTerminalAndLocation() {
        configure()
        server.enqueue(MockResponse())
        server.start(5051)
        val activity = launch()
        // "&" and "/" check that the badge is encoded in the query and decodes back unchanged.
        activity.scan(qrCode("R&D/7"), 48.85, 2.35)
        val url = server.takeRequest(10, TimeUnit.SECONDS)!!.requestUrl!!
        assertEquals("/SoftyPlanning/ReqTraitementPointage", url.encodedPath)
        assertEquals(listOf("C42", "T7", "R&D/7", "48.85", "2.35", "4"),
            listOf("client", "terminal", "badge", "lat", "lon", "modepointage").map { url.queryParameter(it) })
        assertTrue(idleUntil { activity.text(R.id.tv_in_memory) == "0" && punchFiles().isEmpty() })
        assertEquals("Pointage enregistré", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pictureWithoutQrCodeSavesNoPunch() {
        configure()
        // A blank bitmap has no QR code, so the scanner returns no result and no punch is stored.
        launch().scan(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), 0.0, 0.0)
        assertTrue(toastShows("Application configurée"))
        assertTrue(punchFiles().isEmpty())
    }

    @Test
    fun unsentPunchesStayUntilTheServerTakesThem() {
        configure()
        // An older unsent punch: with B1 there are two, and both 500 answers must leave both files
        // and a count of "2".
        save("client=C42&terminal=T7&badge=B0&timestamp=20260101080000&lat=0.0&lon=0.0.txt", "pointage")
        repeat(2) { server.enqueue(MockResponse().setResponseCode(500)) }
        server.start(5051)
        val activity = launch()
        activity.scan(qrCode("B1"), 0.0, 0.0)
        assertTrue(idleUntil { server.requestCount == 2 && activity.text(R.id.tv_in_memory) == "2" })
        assertEquals(2, punchFiles().size)
        // B2 makes three punches, so three successes bring the total to 2 + 3 = 5 requests.
        repeat(3) { server.enqueue(MockResponse()) }
        activity.scan(qrCode("B2"), 0.0, 0.0)
        assertTrue(idleUntil { activity.text(R.id.tv_in_memory) == "0" && punchFiles().isEmpty() })
        assertEquals(5, server.requestCount)
    }
}
