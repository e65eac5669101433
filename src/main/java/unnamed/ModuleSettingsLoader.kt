/*
 * Applies a module settings object. It reads the report URL and the "enable" array, and switches
 * each of the IR, joystick and keyboard-emulator modules in KeyEventHandler on or off by whether
 * its name appears in that array. It then persists the three flags so that a new KeyEventHandler
 * restores them.
 */
package unnamed

import android.content.Context
import android.preference.PreferenceManager
import com.mivonia.velnonor.client.keyevents.Modules
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ModuleSettingsLoader {
    companion object {
        @JvmStatic
        @Throws(JSONException::class)
        fun applySettings(context: Context, moduleSettings: JSONObject) {
            val enabledArray: JSONArray = moduleSettings.getJSONArray("enable")
            // Both reads happen before any setter runs, so a missing key throws JSONException with
            // no state changed.
            val reportUrl: String = moduleSettings.getString("reportUrl")

            KeyEventHandler.setReportUrl(reportUrl)

            val irControllerModuleEnabled = isModuleEnabled(enabledArray, Modules.MODULE_IR.value)
            KeyEventHandler.setIrModuleEnabled(irControllerModuleEnabled)
            val joystickModuleEnabled = isModuleEnabled(enabledArray, Modules.MODULE_JOYSTICK.value)
            KeyEventHandler.setJoystickModuleEnabled(joystickModuleEnabled)
            val keyboardEmulatorModuleEnabled = isModuleEnabled(enabledArray, Modules.MODULE_KEYBOARD_EMULATOR.value)
            KeyEventHandler.setKeyboardEmulatorModuleEnabled(keyboardEmulatorModuleEnabled)

            val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // These keys match the ones KeyEventHandler reads at construction, and apply writes
            // them asynchronously.
            defaultSharedPreferences
                .edit()
                .putBoolean("irControllerModuleEnabled", irControllerModuleEnabled)
                .putBoolean("joystickModuleEnabled", joystickModuleEnabled)
                .putBoolean("keyboardEmulatorModuleEnabled", keyboardEmulatorModuleEnabled)
                .apply()
        }

        @Throws(JSONException::class)
        private fun isModuleEnabled(moduleArray: JSONArray, module: String): Boolean {
            var moduleEnabled = false
            for (m in 0 until moduleArray.length()) {
                // The comparison uses equals, so only a string entry equal to the module name
                // counts. Duplicates are harmless because the scan stops at the first match.
                if (moduleArray.get(m) == module) {
                    moduleEnabled = true
                    break
                }
            }
            return moduleEnabled
        }
    }
}
