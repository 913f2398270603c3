/*
 * Serves app/version.json from a temporary root over the HTTPS server and runs UpdateChecker.check
 * on a bare Activity, reading back the dialog it shows. The tests cover the title and message, the
 * positive button opening the url, Later postponing only one versionCode, mandatory offers that
 * cannot be dismissed, and no dialog for version 5, an empty url or a missing file.
 */
package live.varyag.maps

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateCheckerTest {

    @get:Rule
    val root = TemporaryFolder()

    private lateinit var server: UpdateServer
    private lateinit var activity: Activity

    @Before
    fun serve() {
        // Each test gets its own root and server on 5050, and stop in @After frees the port for
        // the next test.
        server = UpdateServer(root.root, 5050)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stop() = server.stop()

    /**
     * A null json deletes the file, so the server answers 404.
     */
    private fun offer(json: String?): AlertDialog? {
        publish(root.root, json)
        return dialogAfter { UpdateChecker.check(activity) }
    }

    @Test
    fun offersNewerVersionAndOpensItsUrl() {
        // The message is the version name, a blank line, then release_notes.
        val dialog = offer("""{"versionCode":6,"versionName":"1.5.0","url":"https://maps.app.example/maps.apk","release_notes":"Новые слои"}""")!!
        assertEquals("Обновление ВАРЯГ Карты", shadowOf(dialog).title)
        assertEquals("Доступна версия 1.5.0\n\nНовые слои", shadowOf(dialog).message)
        // The positive button starts an activity whose data is the offered url.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("https://maps.app.example/maps.apk", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun laterPostponesOnlyThatVersionAndNoMandatoryOne() {
        // Declining version 6 hides later offers of 6 but not of 7.
        offer("""{"versionCode":6,"url":"https://maps.app.example/6.apk"}""")!!
            .getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertNull(offer("""{"versionCode":6,"url":"https://maps.app.example/6.apk"}"""))
        assertNotNull(offer("""{"versionCode":7,"url":"https://maps.app.example/7.apk"}"""))

        // A mandatory 6 is still offered after the postponement, cannot be cancelled, and hides
        // the negative button.
        val mandatory = offer("""{"versionCode":6,"url":"https://maps.app.example/6.apk","mandatory":true}""")!!
        // With no versionName, the message shows the versionCode, 6.
        assertTrue(shadowOf(mandatory).message.toString().startsWith("Доступна версия 6\n\nЭто обязательное обновление"))
        assertFalse(shadowOf(mandatory).isCancelable)
        assertEquals(View.GONE, mandatory.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
    }

    @Test
    fun noOfferForThisVersionAnEmptyUrlOrNoAnswer() {
        // Versions up to 5 get no offer, and neither does an empty url or a 404.
        assertNull(offer("""{"versionCode":5,"url":"https://maps.app.example/5.apk"}"""))
        assertNull(offer("""{"versionCode":6,"url":""}"""))
        assertNull(offer(null))
    }
}
