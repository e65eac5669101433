package info.velnonor.module.hp.handler

import android.content.Context
import com.hp.jetadvantage.link.api.Result
import com.hp.jetadvantage.link.api.device.DeviceInfo
import unnamed.DeviceService

/**
 * Reads the printer's device information through the HP SDK.
 */
class DeviceInfoHandler(private val context: Context) {

    /**
     * @return the device information, or null when the device service gives none
     */
    fun getDeviceInfo(): DeviceInfo? = DeviceService.getDeviceInfo(context, Result())
}
