package live.varyag.maps

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.AlertDialog
import android.app.Application
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLocationManager

val app: Application get() = RuntimeEnvironment.getApplication()

val locations: ShadowLocationManager get() = shadowOf(app.getSystemService(LocationManager::class.java))

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The n-th gps fix: 0.01° and 61 s after the one before, so no request's filter drops it. */
fun fix(n: Int, time: Long = System.currentTimeMillis()) = Location(LocationManager.GPS_PROVIDER).apply {
    latitude = 55.0 + n * 0.01
    longitude = 37.0
    this.time = time
    elapsedRealtimeNanos = n * 61_000_000_000L
}

fun deliver(fix: Location) {
    locations.simulateLocation(fix)
    idle()
}

/** Writes app/version.json under the update server's root, or removes it when json is null. */
fun publish(root: File, json: String?) {
    val f = File(root, "app/version.json")
    f.parentFile.mkdirs()
    if (json == null) f.delete() else f.writeText(json)
}

/** The dialog that a check started by [check] shows once its thread has ended, or null. */
fun dialogAfter(check: () -> Unit): AlertDialog? {
    val before = ShadowAlertDialog.getLatestAlertDialog()
    val running = Thread.getAllStackTraces().keys
    check()
    (Thread.getAllStackTraces().keys - running).filter { it.name.startsWith("Thread-") }.forEach { it.join(20_000) }
    idle()
    return ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== before }
}

/** Robolectric's LocationManager checks no permission: this one refuses gps without the fine one, the rest without the coarse one. */
@Implements(LocationManager::class)
class PermissionCheckingLocationManager : ShadowLocationManager() {

    private fun check(provider: String) {
        val needed = if (provider == LocationManager.GPS_PROVIDER) ACCESS_FINE_LOCATION else ACCESS_COARSE_LOCATION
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
