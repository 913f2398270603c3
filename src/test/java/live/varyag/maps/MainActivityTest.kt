/*
 * Drives the full start: it publishes a newer version, launches the launcher activity, and waits
 * for the update dialog. It then checks the web view and the permission request order. After
 * granting location and enabling gps, it checks that pause and resume switch the gps interval
 * between 60 s and 5 s.
 */
package live.varyag.maps

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.LocationManager.GPS_PROVIDER
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The start: the launcher's intent brings MainActivity up, with the update server stand-in answering. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PermissionCheckingLocationManager::class])
class MainActivityTest {

    @get:Rule
    val root = TemporaryFolder()

    @Test
    fun startsShowingTheMapAskingForLocationAndFollowingIt() {
        // versionCode 6 gets an offer here, while UpdateCheckerTest expects none for 5.
        publish(root.root, """{"versionCode":6,"versionName":"1.5.0","url":"https://maps.app.example/maps.apk"}""")
        // The server must be up before setup(), since onCreate starts the check.
        val server = UpdateServer(root.root, 5050)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        lateinit var controller: ActivityController<MainActivity>
        // setup() runs create, start and resume, and dialogAfter joins the check's thread and
        // idles the looper before reading the dialog.
        val dialog = dialogAfter { controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup() }!!
        // Stopping here frees port 5050, which UpdateCheckerTest binds as well.
        server.stop()
        val activity = controller.get()
        assertNotNull(activity.findViewById<WebView>(R.id.webview))
        // Fine comes first, then coarse, as in the array MainActivity passes.
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals("Доступна версия 1.5.0", shadowOf(dialog).message)

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        locations.setProviderEnabled(GPS_PROVIDER, true)
        // The grant came after the first resume, so only this pause and resume start location.
        controller.pause().resume()
        deliver(fix(1))
        assertEquals(fix(1).latitude, LocationHub.getLast()!!.latitude, 0.0)
        controller.pause()
        assertEquals(60_000L, locations.getLocationRequests(GPS_PROVIDER).single().intervalMillis)
        controller.resume()
        assertEquals(5_000L, locations.getLocationRequests(GPS_PROVIDER).single().intervalMillis)
    }
}
