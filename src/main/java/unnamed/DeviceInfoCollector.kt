/*
 * Gathers device, build and network facts and passes them to DeviceInfoJsonBuilder in one chained
 * call, returning the nested JSON it produces. Two values, the root flag and the first start time,
 * are cached in default shared preferences on the first call. Later reports read them back, so
 * they repeat the first values. Looking up the Google account also passes that account to
 * CrashReporter as a side effect.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager

import com.digitalpixel.client.R
import com.mivonia.velnonor.client.modes.display.views.content.webview.ContentView

import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

import org.json.JSONObject

class DeviceInfoCollector (private val context: Context) {
    fun collect(): JSONObject {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Updatable is true only when a regular file named update.apk exists in the app's private
        // files directory.
        val updatable = File(context.filesDir, "update.apk").isFile
        val screenSize = ScreenUtil.getScreenSize(context)
        // Both resolutions and both CPU counts reuse the same source values, so each pair always
        // matches.
        return DeviceInfoJsonBuilder()
            .setVersion("2.19.11.12")
            .setDebug(false)
            .setPlatform("Android")
            .setOsVersion("Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")
            .setFirmwareVersion("1")
            .setModel(Build.MANUFACTURER + " " + Build.MODEL)
            .setNativeResolution(screenSize.width.toString() + "x" + screenSize.height)
            .setWebResolution(screenSize.width.toString() + "x" + screenSize.height)
            .setMaxMemory(MemoryUtils.getTotalMemory(context))
            .setStorage(FileUtils.getStorageVolumes())
            .setCpuDescription(CpuInfo.getCpuHardware())
            .setCpuCores(CpuInfo.getCoreCount())
            .setCpuThreads(CpuInfo.getCoreCount())
            .setNetwork(collectNetworkInterfaces())
            .setRooted(isRooted(prefs))
            .setRootGranted(RootSupport.isRooted())
            .setLocked(prefs.getBoolean("isLocked", false))
            .setGpuInfo(GpuInfo.getGpuName())
            .setUpdatable(updatable)
            .setBrand(context.getString(R.string.app_name))
            .setWebViewVersion(ContentView.chromeVersion)
            .setFlexVersion(flexVersion)
            .setGoogleAccount(googleAccount)
            .setLastStartTime(getDeviceStartTime(prefs))
            .toJson()
    }

    /**
     * Reads a system property, and the value is passed to the builder unchanged.
     */
    private val flexVersion: String
        get() = SystemPropertiesHelper.get("ro.qbic.flex.version")

    // Only reported for Play Store installs with exactly one account on the device
    private val googleAccount: String?
        get() {
            // An unknown installer yields null here, and the getter then returns null.
            val installerPackageName = context.packageManager
                .getInstallerPackageName(context.packageName)
            if (installerPackageName != null) {
                if (installerPackageName == "com.android.vending") {
                    val accounts = SystemUtils.getGoogleAccounts(context)
                    if (accounts.size == 1) {
                        CrashReporter.setUserEmail(accounts[0])
                        return accounts[0]
                    }
                }
            }
            return null
        }

    /**
     * Lists only interfaces that report both a display name and a hardware address.
     */
    private fun collectNetworkInterfaces(): ArrayList<NetworkAddress> {
        val network = ArrayList<NetworkAddress>()
        for (current in Collections.list(NetworkInterface.getNetworkInterfaces())) {
            val networkName = current.displayName
            val macArray = current.hardwareAddress
            if (macArray != null && networkName != null) {
                val macBuilder = StringBuilder()
                for (oneMac in macArray) {
                    // Each byte becomes two uppercase hex digits with no separator, so bytes 0x0A,
                    // 0x1B give "0A1B".
                    val mac = String.format("%02X", oneMac)
                    macBuilder.append(mac)
                }
                // Stays empty when the interface has no non-loopback IPv4 address.
                var ip = ""
                val addresses = current.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (!address.isLoopbackAddress) {
                        if (address is Inet4Address) {
                            // Later matches overwrite earlier ones, so the last IPv4 address
                            // enumerated wins.
                            ip = address.getHostAddress()
                        }
                    }
                }
                val networkMac = macBuilder.toString()
                // This is the same display name checked above, now reported as the type.
                val ifaceType = current.displayName
                val ifaceName = current.name
                network.add(NetworkAddress(ip, networkMac, ifaceType, ifaceName))
            }
        }
        return network
    }

    /**
     * The first result of RootSupport.isRooted is stored under isRooted, and afterwards the stored
     * value is returned without probing again.
     */
    private fun isRooted(prefs: SharedPreferences): Boolean {
        var rooted: Boolean
        if (prefs.contains("isRooted")) {
            rooted = prefs.getBoolean("isRooted", RootSupport.isRooted())
        } else {
            rooted = RootSupport.isRooted()
            prefs.edit().putBoolean("isRooted", rooted).apply()
        }
        return rooted
    }

    /**
     * Uses -1 to mean the value is not yet stored. The first call stores the current epoch
     * milliseconds, and every later call returns that same value.
     */
    private fun getDeviceStartTime(prefs: SharedPreferences): Long {
        var lastStartTime = prefs.getLong("deviceStartTime", -1)
        if (lastStartTime == -1L) {
            lastStartTime = System.currentTimeMillis()
            prefs.edit().putLong("deviceStartTime", lastStartTime).apply()
        }
        return lastStartTime
    }
}
