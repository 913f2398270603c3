/*
 * Runs the app's single screen: onCreate shows the layout, asks for fine and coarse location when
 * fine is missing, and starts an update check. onResume and onPause then switch LocationHub
 * between foreground and background.
 */
package live.varyag.maps

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle

class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // After a grant, the next onResume starts LocationHub.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // No onRequestPermissionsResult is overridden here, so request code 1 is never read
            // back.
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                1,
            )
        }
        UpdateChecker.check(this)
    }

    override fun onResume() {
        super.onResume()
        // MainActivityTest expects a 5 s gps interval while resumed and 60 s after onPause.
        LocationHub.setForeground(this, true)
    }

    override fun onPause() {
        super.onPause()
        LocationHub.setForeground(this, false)
    }
}
