/*
 * Reads the pin string when constructed, so a missing pin makes the factory fail with
 * JSONException. On execute, it stores the pin under settingsLockPin in default preferences.
 */
package unnamed

import android.content.Context
import android.preference.PreferenceManager

import org.json.JSONException
import org.json.JSONObject

class SetPinLockPinCommand @Throws(JSONException::class) constructor(private val context: Context, jsonObject: JSONObject) : Command {
    private val pin: String

    override fun execute() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("settingsLockPin", pin)
            .apply()
    }

    init {
        pin = jsonObject.getString("pin")
    }
}
