/*
 * Reports whether the build manufacturer string equals "qbic", compared case-sensitively.
 */
package unnamed

import android.os.Build

class DeviceChecks {
    companion object {

        @JvmStatic
        fun isQbicDevice(): Boolean {
            return Build.MANUFACTURER == "qbic"
        }
    }
}
