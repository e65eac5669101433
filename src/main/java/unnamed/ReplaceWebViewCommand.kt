/*
 * Asks LockService, through a LOCK action intent, to replace the WebView using the APK at
 * LockService.webViewApkPath. Below Android 5.0 it only logs a warning.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.Build

import com.mivonia.velnonor.client.services.lock.LockService

class ReplaceWebViewCommand(private val context: Context) : Command {
    override fun execute() {
        // The version check runs at execute time, so the command can be created on any API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val lockIntent = Intent(context, LockService::class.java)
            lockIntent.action = "com.mivonia.velnonor.client.services.LOCK"
            lockIntent.putExtra("lockFunctions", intArrayOf(3))
            lockIntent.putExtra("webViewUrl", LockService.webViewApkPath())
            SystemUtils.startServiceCompat(context, lockIntent)
        } else {
            LOG.warn("WebView change is only available from Android 5.0!")
        }
    }

    companion object {
        private val LOG = LoggerConfig.getLogger(ReplaceWebViewCommand::class.java)
    }

}
