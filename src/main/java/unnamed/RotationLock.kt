/*
 * Fixes the screen orientation by writing system settings. It sets a system property, turns
 * accelerometer rotation off and sets the user rotation from the given degrees. Nothing happens
 * without WRITE_SECURE_SETTINGS. Angles other than 0, 90, 180 and 270 turn auto-rotation off
 * without choosing an orientation.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.view.Surface

class RotationLock(private val context: Context, private val rotation: Int, private val autoRotateEnabled: Boolean) : RotationAction {

    override fun apply() {
        // Acts only when auto-rotation is off.
        if (!autoRotateEnabled) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED) {
                SystemPropertiesHelper.set("persist.sys.app.rotation", "original")
                // USER_ROTATION only takes effect while accelerometer rotation is 0, so that is
                // written first.
                Settings.System.putInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
                when (rotation) {
                    // Degrees map to the Surface constants; for example, 270 is stored as
                    // Surface.ROTATION_270, which is 3, not 270.
                    0 -> Settings.System.putInt(context.contentResolver, Settings.System.USER_ROTATION, Surface.ROTATION_0)
                    90 -> Settings.System.putInt(context.contentResolver, Settings.System.USER_ROTATION, Surface.ROTATION_90)
                    180 -> Settings.System.putInt(context.contentResolver, Settings.System.USER_ROTATION, Surface.ROTATION_180)
                    270 -> Settings.System.putInt(context.contentResolver, Settings.System.USER_ROTATION, Surface.ROTATION_270)
                }
            }
        }
    }
}
