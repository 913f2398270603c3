/*
 * Reads the registered gps and network requests to check the interval and distance LocationHub
 * asks for in each mode.
 */
package live.varyag.maps

import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationHubFollowTest {

    /**
     * Flattens each provider's requests into provider to (interval ms, min distance m) pairs.
     */
    private fun requests() = listOf(GPS_PROVIDER, NETWORK_PROVIDER).flatMap { p ->
        locations.getLocationRequests(p).map { p to (it.intervalMillis to it.minUpdateDistanceMeters) }
    }

    @Test
    fun followsInForegroundAndBackgroundAfterTheFirstFix() {
        locations.setProviderEnabled(GPS_PROVIDER, true)
        locations.setProviderEnabled(NETWORK_PROVIDER, true)
        LocationHub.setForeground(app, true)
        // In the foreground both providers are asked for every 5 s with no distance filter.
        val foreground = listOf(GPS_PROVIDER to (5_000L to 0f), NETWORK_PROVIDER to (5_000L to 0f))
        assertEquals(foreground, requests())

        // Before a first fix the mode is stored, and the running request stays.
        LocationHub.setForeground(app, false)
        assertEquals(foreground, requests())

        deliver(fix(1))
        assertEquals(fix(1).latitude, LocationHub.getLast()!!.latitude, 0.0)
        // After a fix, a background switch re-registers both providers at 60 s and 30 m.
        LocationHub.setForeground(app, true)
        LocationHub.setForeground(app, false)
        assertEquals(listOf(GPS_PROVIDER to (60_000L to 30f), NETWORK_PROVIDER to (60_000L to 30f)), requests())
    }
}
