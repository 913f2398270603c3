/*
 * Checks on a background thread for a newer app build by fetching a JSON version description from
 * each base in turn until one returns a body. It quietly does nothing on any failure, an empty
 * url, a versionCode not above the installed one, or an optional version still snoozed. Otherwise
 * it posts to the main thread a dialog whose download button opens the url with ACTION_VIEW.
 * Optional updates also get a later button that snoozes that version for 24 hours in
 * SharedPreferences; mandatory ones are not cancelable.
 */
package live.varyag.maps

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object UpdateChecker {

    private const val PREFS = "varyag_maps_update"
    private const val KEY_SKIPPED_UNTIL = "skipped_until"
    /**
     * 24 × 60 × 60 × 1000 = 86 400 000 ms.
     */
    private const val SNOOZE_MS = 24L * 60 * 60 * 1000

    private const val PATH = "/app/version.json"
    /**
     * Tried in order; the second base is used only when the first yields no body.
     */
    private val BASES = listOf(
        "https://maps.app.example",
        "https://maps.app.example:5050",
    )

    fun check(activity: Activity) {
        Thread {
            try {
                var raw: String? = null
                for (b in BASES) {
                    raw = fetch(b + PATH)
                    if (raw != null) break
                }
                // No base answered with status 200 and readable text.
                if (raw == null) return@Thread
                val o = JSONObject(raw)
                // Missing fields fall back to defaults. A missing versionCode becomes 0, which the
                // check below rejects for any installed code of 0 or more.
                val code = o.optInt("versionCode", 0)
                val versionName = o.optString("versionName", "")
                val url = o.optString("url", "")
                val mandatory = o.optBoolean("mandatory", false)
                val notes = o.optString("release_notes", "")
                if (code <= BuildConfig.VERSION_CODE) return@Thread
                if (url.isEmpty()) return@Thread

                if (!mandatory) {
                    // The key includes the version code, for example skipped_until57, so snoozing
                    // one version does not hide a newer one.
                    val until = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .getLong(KEY_SKIPPED_UNTIL + code, 0L)
                    if (System.currentTimeMillis() < until) return@Thread
                }

                Handler(Looper.getMainLooper()).post {
                    // The check may outlive the activity, so a finishing activity gets no dialog.
                    if (activity.isFinishing) return@post
                    showDialog(activity, code, versionName, url, mandatory, notes)
                }
            } catch (_: Throwable) {
            }
        }.start()
    }

    /**
     * Returns the body only for status 200. Any other status, a timeout (7 s connect, 7 s read) or
     * an exception gives null, and an opened connection is disconnected in every case.
     */
    private fun fetch(url: String): String? {
        return try {
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 7000
                readTimeout = 7000
                // Caching is turned off locally and a no-cache header is sent, so a newly
                // published version description is fetched fresh.
                useCaches = false
                setRequestProperty("Cache-Control", "no-cache")
            }
            try {
                if (c.responseCode == 200) {
                    c.inputStream.bufferedReader().use { it.readText() }
                } else null
            } catch (_: Throwable) {
                null
            } finally {
                try { c.disconnect() } catch (_: Throwable) {}
            }
        } catch (_: Throwable) {
            null
        }
    }

    private fun showDialog(
        activity: Activity,
        code: Int,
        versionName: String,
        url: String,
        mandatory: Boolean,
        notes: String,
    ) {
        val msg = StringBuilder()
            .append("Доступна версия ")
            .append(if (versionName.isNotEmpty()) versionName else code.toString())
        if (notes.isNotEmpty()) msg.append("\n\n").append(notes)
        // Mandatory updates get an extra warning paragraph about the drone alerts.
        if (mandatory) {
            msg.append("\n\nЭто обязательное обновление — со старой версией оповещение о БПЛА может работать неправильно.")
        }
        val b = AlertDialog.Builder(activity)
            .setTitle("Обновление ВАРЯГ Карты")
            .setMessage(msg.toString())
            .setCancelable(!mandatory)
            .setPositiveButton("Скачать") { _, _ ->
                try {
                    // A failure to open the url, for example when no app handles it, is ignored.
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    )
                } catch (_: Throwable) {
                }
            }
        // Only optional updates can be postponed.
        if (!mandatory) {
            b.setNegativeButton("Позже") { _, _ ->
                try {
                    // This postpones only this version, for 24 h.
                    activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putLong(KEY_SKIPPED_UNTIL + code, System.currentTimeMillis() + SNOOZE_MS)
                        .apply()
                } catch (_: Throwable) {
                }
            }
        }
        // show can throw if the activity's window is gone; that is ignored.
        try {
            b.show()
        } catch (_: Throwable) {
        }
    }
}
