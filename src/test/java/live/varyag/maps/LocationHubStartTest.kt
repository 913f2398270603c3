package live.varyag.maps

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.location.LocationManager.PASSIVE_PROVIDER
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/** Robolectric's LocationManager checks no permission: this one refuses gps without the fine one, the rest without the coarse one. */
@Implements(LocationManager::class)
class PermissionCheckingLocationManager : ShadowLocationManager() {

    private fun check(provider: String) {
        val needed = if (provider == GPS_PROVIDER) ACCESS_FINE_LOCATION else ACCESS_COARSE_LOCATION
        if (app.checkSelfPermission(needed) != PERMISSION_GRANTED) throw SecurityException(provider)
    }

    @Implementation
    override fun getLastKnownLocation(provider: String): Location? {
        check(provider)
        return super.getLastKnownLocation(provider)
    }

    @Implementation
    override fun requestLocationUpdates(provider: String, minTime: Long, minDistance: Float, listener: LocationListener, looper: Looper?) {
        check(provider)
        super.requestLocationUpdates(provider, minTime, minDistance, listener, looper)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PermissionCheckingLocationManager::class])
class LocationHubStartTest {

    @Test
    fun startsOnceAllowedAndEnabledSeededWithTheNewestPermittedCachedFix() {
        locations.setProviderEnabled(GPS_PROVIDER, false)
        locations.setProviderEnabled(NETWORK_PROVIDER, true)
        locations.setLastKnownLocation(GPS_PROVIDER, fix(1, time = 3_000))
        locations.setLastKnownLocation(NETWORK_PROVIDER, fix(2, time = 1_000))
        locations.setLastKnownLocation(PASSIVE_PROVIDER, fix(3, time = 2_000))
        LocationHub.start(app)
        assertNull(LocationHub.getLast())
        assertTrue(locations.getLocationUpdateListeners().isEmpty())

        // Coarse alone: gps is skipped, and the newest of the rest seeds the hub.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        locations.setProviderEnabled(NETWORK_PROVIDER, false)
        LocationHub.setForeground(app, true)
        assertEquals(fix(3).latitude, LocationHub.getLast()!!.latitude, 0.0)
        assertTrue(locations.getLocationUpdateListeners().isEmpty())

        locations.setProviderEnabled(NETWORK_PROVIDER, true)
        LocationHub.setForeground(app, true)
        assertEquals(1, locations.getLocationUpdateListeners(NETWORK_PROVIDER).size)
    }
}
