/*
 * Applies one enabled flag from the command data to two preference keys, the WebChromeClient
 * verbosity and the global log level.
 */
package unnamed

import android.content.Context
import android.preference.PreferenceManager

import org.json.JSONException
import org.json.JSONObject

class ShowDebugLogCommand @Throws(JSONException::class) constructor(private val context: Context, jsonObject: JSONObject) : Command {
    private val enabled: Boolean = jsonObject.getBoolean("enabled")
    override fun execute() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean("showDebug", enabled)
            .putBoolean("showDebugBrowser", enabled)
            .apply()
        LoggingWebChromeClient.setVerbose(enabled)
        // Disabling restores LogLevel.DEFAULT, not the level that was in effect before enabling.
        if (enabled) {
            LoggerConfig.setLogLevel(LogLevel.DEBUG)
        } else {
            LoggerConfig.setLogLevel(LogLevel.DEFAULT)
        }
    }
}
