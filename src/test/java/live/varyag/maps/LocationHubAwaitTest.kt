/*
 * Tests LocationHub.await on the Robolectric main looper, using idleFor to make its 1 s wait run
 * out on demand.
 */
package live.varyag.maps

import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationHubAwaitTest {

    private val answers = mutableListOf<Double?>()

    /**
     * A 60 s old fix is not answered at once here, so 10_000 acts as the age limit and 1_000 as
     * the wait.
     */
    private fun await() = LocationHub.await(10_000, 1_000) { answers.add(it?.latitude) }

    private fun timeout() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))

    @Test
    fun answersFreshFixAtOnceElseNextFixElseLastFixAtTimeoutOnce() {
        locations.setProviderEnabled(GPS_PROVIDER, true)
        LocationHub.setForeground(app, true)
        // Before any fix the age reads as Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, LocationHub.getAgeMs())
        await()
        timeout()
        assertEquals(listOf(null), answers)

        // A fix that arrives while waiting answers at once, and the later timeout adds nothing.
        await()
        deliver(fix(1))
        timeout()
        await()
        assertEquals(listOf(null, fix(1).latitude, fix(1).latitude), answers)

        // This fix is 60 s old, so await holds off until the timeout answers with it; the second
        // timeout adds nothing.
        deliver(fix(2, System.currentTimeMillis() - 60_000))
        await()
        assertEquals(3, answers.size)
        timeout()
        timeout()
        assertEquals(listOf(null, fix(1).latitude, fix(1).latitude, fix(2).latitude), answers)
    }
}
