/*
 * Turns a JSON command request into a Command object. It reads the user_command name and, where
 * the command needs it, passes the command_data object to the matching constructor. It throws
 * JSONException for missing keys or unknown names.
 */
package unnamed

import android.content.Context

import org.json.JSONException
import org.json.JSONObject

class CommandFactory {
    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun create(context: Context, jsonString: String): Command {
            val commandRequest = JSONObject(jsonString)
            val userCommand = commandRequest.getString("user_command")
            when (userCommand) {
                "ShowDebugLog" -> {
                    val showDebugLogJson = commandRequest.getJSONObject("command_data")
                    return ShowDebugLogCommand(context, showDebugLogJson)
                }
                "ReplaceWebView" -> return ReplaceWebViewCommand(context)
                "SetPinLockPin" -> {
                    val setPinLockPinJson = commandRequest.getJSONObject("command_data")
                    return SetPinLockPinCommand(context, setPinLockPinJson)
                }
            }
            // This line is reached only when no branch returned, and the message embeds the whole
            // request.
            throw JSONException("Unknown user command $commandRequest!")
        }
    }
}
