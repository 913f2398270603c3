/*
 * Checks that a subscriber gets each new fix once until it unsubscribes, and on subscribing gets
 * the current fix at once.
 */
package live.varyag.maps

import android.location.Location
import android.location.LocationManager.GPS_PROVIDER
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationHubSubscribeTest {

    @Test
    fun subscriberGetsCurrentFixThenEachFixUntilItUnsubscribes() {
        locations.setProviderEnabled(GPS_PROVIDER, true)
        LocationHub.setForeground(app, true)
        // Subscribed first, the throwing callback does not stop cb from receiving fix(1).
        val thrower: (Location) -> Unit = { throw IllegalStateException("subscriber failed") }
        val got = mutableListOf<Double>()
        val cb: (Location) -> Unit = { got.add(it.latitude) }
        LocationHub.subscribe(thrower)
        LocationHub.subscribe(cb)
        // cb is added twice yet gets fix(1) only once.
        LocationHub.subscribe(cb)
        deliver(fix(1))
        assertEquals(listOf(fix(1).latitude), got)

        LocationHub.unsubscribe(cb)
        deliver(fix(2))
        assertEquals(listOf(fix(1).latitude), got)
        // Subscribing again replays the current fix, fix(2), at once.
        LocationHub.subscribe(cb)
        assertEquals(listOf(fix(1).latitude, fix(2).latitude), got)
    }
}
