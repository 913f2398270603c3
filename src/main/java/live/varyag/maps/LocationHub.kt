/*
 * Keeps one process-wide location feed. start seeds the last fix from the newest cached location
 * of the gps, network or passive provider. It then requests gps and network updates, delivered on
 * the main looper to a single listener. Each update stores the fix, hands it once to the waiters
 * queued by await, then to every persistent subscriber. setForeground switches between a 5 s
 * interval with no distance filter and a 60 s interval with a 30 m filter, but re-subscribes only
 * once a first fix exists.
 */
package live.varyag.maps

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Один [LocationManager] на весь процесс: подписка на gps/network,
 * последний фикс, постоянные подписчики и ожидание позиции.
 */
object LocationHub {

    private const val TAG = "VaryagLocationHub"

    /**
     * Written by the listener and by start; read from any thread by getLast, getAgeMs, subscribe
     * and await.
     */
    @Volatile
    private var lastFix: Location? = null
    private var started = false
    @Volatile
    private var foreground = false

    /**
     * One-shot callbacks added by await; the whole list is drained on each fix.
     */
    private val waiters = mutableListOf<(Location) -> Unit>()
    /**
     * Persistent callbacks kept until unsubscribe; an equal callback is not added twice.
     */
    private val subscribers = mutableListOf<(Location) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    private const val INTERVAL_FOREGROUND_MS = 5_000L
    private const val INTERVAL_BACKGROUND_MS = 60_000L
    private const val MIN_DISTANCE_BACKGROUND_M = 30f

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            lastFix = location
            Log.d(TAG, "Фикс от ${location.provider}: ${location.latitude}, ${location.longitude} (±${location.accuracy} м)")
            // Copies and clears under the lock, then calls the callbacks outside it. A waiter
            // added by one of those callbacks therefore waits for the next fix instead of changing
            // the list being iterated.
            val pending = synchronized(waiters) {
                val copy = waiters.toList()
                waiters.clear()
                copy
            }
            pending.forEach { it(location) }
            val subs = synchronized(subscribers) { subscribers.toList() }
            // A throwing subscriber is logged and skipped, so the remaining subscribers still get
            // the fix.
            subs.forEach { cb ->
                try {
                    cb(location)
                } catch (e: Exception) {
                    Log.e(TAG, "Подписчик упал", e)
                }
            }
        }

        override fun onProviderEnabled(provider: String) {
            Log.d(TAG, "Провайдер включён: $provider")
        }

        override fun onProviderDisabled(provider: String) {
            Log.w(TAG, "Провайдер выключен: $provider")
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }
    }

    fun getLast(): Location? = lastFix

    /**
     * Returns Long.MAX_VALUE when there is no fix, so any age threshold treats no fix as too old.
     * For example, a fix stamped 12 000 ms ago yields 12000.
     */
    fun getAgeMs(): Long {
        val l = lastFix ?: return Long.MAX_VALUE
        return System.currentTimeMillis() - l.time
    }

    fun start(ctx: Context) {
        // A later call tries again if no provider was enabled or permission was missing, because
        // started then stays false.
        if (started) return
        val lm = ctx.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Keeps the newest cached fix by time. A provider that throws SecurityException is
        // skipped, and the result is null when no provider has a fix.
        val cached = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).mapNotNull { p ->
            try {
                lm.getLastKnownLocation(p)
            } catch (_: SecurityException) {
                null
            }
        }.maxByOrNull { it.time }
        if (cached != null) {
            lastFix = cached
            Log.d(TAG, "Затравка из системного кэша: ${cached.latitude}, ${cached.longitude}")
        }

        // Uses the current foreground flag, which is false unless setForeground ran first, so a
        // plain start subscribes at the background rate.
        started = applyUpdates(lm)
    }

    fun setForeground(ctx: Context, fg: Boolean) {
        // Once started, a call with the mode already in effect does nothing. Before start, the
        // mode is always recorded and start is attempted.
        if (started && foreground == fg) return
        foreground = fg
        Log.d(
            TAG,
            if (fg) {
                "Режим: приложение открыто (${INTERVAL_FOREGROUND_MS / 1000} с)"
            } else {
                "Режим: фон (${INTERVAL_BACKGROUND_MS / 1000} с)"
            },
        )
        // start itself applies the mode that was just set, so no remove and re-request is needed.
        if (!started) {
            start(ctx)
            return
        }
        // The mode flag is already updated here, but the running subscription keeps its old
        // interval.
        if (lastFix == null) {
            Log.d(TAG, "Первого фикса ещё не было — подписку не трогаем, приёмник греется")
            return
        }
        val lm = ctx.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Removes the old requests so the ones below carry only the new interval and distance.
        try {
            lm.removeUpdates(listener)
        } catch (_: SecurityException) {
        }
        started = applyUpdates(lm)
    }

    private fun applyUpdates(lm: LocationManager): Boolean {
        // Foreground uses 5000 ms and 0 m. Background uses 60000 ms and requires at least 30 m of
        // movement.
        val intervalMs = if (foreground) INTERVAL_FOREGROUND_MS else INTERVAL_BACKGROUND_MS
        val minDistance = if (foreground) 0f else MIN_DISTANCE_BACKGROUND_M
        return try {
            // True if gps or network was subscribed. A SecurityException from any call returns
            // false, even if gps was already registered.
            var any = false
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    intervalMs,
                    minDistance,
                    listener,
                    Looper.getMainLooper(),
                )
                any = true
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    intervalMs,
                    minDistance,
                    listener,
                    Looper.getMainLooper(),
                )
                any = true
            }
            Log.d(
                TAG,
                if (any) "Подписка активна, интервал ${intervalMs / 1000} с"
                else "Ни один провайдер не включён",
            )
            any
        } catch (e: SecurityException) {
            Log.e(TAG, "Нет разрешения на геолокацию", e)
            false
        }
    }

    /** Постоянный подписчик — не удаляется после каждого фикса. */
    fun subscribe(cb: (Location) -> Unit) {
        synchronized(subscribers) {
            if (!subscribers.contains(cb)) subscribers.add(cb)
        }
        // A subscriber gets the current fix at once, on the caller's thread and outside the lock,
        // even if it was already registered.
        lastFix?.let { cb(it) }
    }

    fun unsubscribe(cb: (Location) -> Unit) {
        synchronized(subscribers) { subscribers.remove(cb) }
    }

    /**
     * Answers at once with lastFix if it is at most maxAgeMs old. Otherwise cb gets the first fix
     * within timeoutMs, or else lastFix at timeout, which may be null. For example, maxAgeMs 30000
     * with a fix 10 s old returns it immediately.
     */
    fun await(maxAgeMs: Long, timeoutMs: Long, cb: (Location?) -> Unit) {
        lastFix?.let { fix ->
            if (System.currentTimeMillis() - fix.time <= maxAgeMs) {
                cb(fix)
                return
            }
        }
        // done makes cb run once, whichever of the fix or the timeout comes first; both paths run
        // on the main looper.
        var done = false
        val waiter: (Location) -> Unit = { loc ->
            if (!done) {
                done = true
                cb(loc)
            }
        }
        synchronized(waiters) { waiters.add(waiter) }
        // The timeout also removes the waiter from the list. This runnable stays posted even when
        // a fix answered first.
        main.postDelayed({
            if (!done) {
                synchronized(waiters) { waiters.remove(waiter) }
                done = true
                cb(lastFix)
            }
        }, timeoutMs)
    }
}
