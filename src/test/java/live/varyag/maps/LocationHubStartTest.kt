/*
 * Tests LocationHub.start under PermissionCheckingLocationManager, which throws SecurityException
 * for gps without fine and for other providers without coarse. With no permission nothing is
 * seeded or registered. With only coarse, the newest cached fix among the permitted providers
 * seeds the hub, and listeners are added only for enabled providers.
 */
package live.varyag.maps

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.location.LocationManager.PASSIVE_PROVIDER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PermissionCheckingLocationManager::class])
class LocationHubStartTest {

    @Test
    fun startsOnceAllowedAndEnabledSeededWithTheNewestPermittedCachedFix() {
        locations.setProviderEnabled(GPS_PROVIDER, false)
        locations.setProviderEnabled(NETWORK_PROVIDER, true)
        // Gps has the newest time, 3_000, but needs fine, so passive at 2_000 beats network at
        // 1_000 and fix(3) is expected.
        locations.setLastKnownLocation(GPS_PROVIDER, fix(1, time = 3_000))
        locations.setLastKnownLocation(NETWORK_PROVIDER, fix(2, time = 1_000))
        locations.setLastKnownLocation(PASSIVE_PROVIDER, fix(3, time = 2_000))
        // No permission is granted yet, so getLast stays null and no listener is added.
        LocationHub.start(app)
        assertNull(LocationHub.getLast())
        assertTrue(locations.getLocationUpdateListeners().isEmpty())

        // Coarse alone: gps is skipped, and the newest of the rest seeds the hub.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        // Gps is refused and network is off, so the hub is seeded but no listener is added.
        locations.setProviderEnabled(NETWORK_PROVIDER, false)
        LocationHub.setForeground(app, true)
        assertEquals(fix(3).latitude, LocationHub.getLast()!!.latitude, 0.0)
        assertTrue(locations.getLocationUpdateListeners().isEmpty())

        locations.setProviderEnabled(NETWORK_PROVIDER, true)
        // Calling setForeground again retries the start, and now exactly one network listener is
        // added.
        LocationHub.setForeground(app, true)
        assertEquals(1, locations.getLocationUpdateListeners(NETWORK_PROVIDER).size)
    }
}
