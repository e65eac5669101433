/*
 * Decides whether the activity consumes a key event and routes the event to the optional key
 * mappers. Companion flags switch the IR and joystick mappers and the key-sequence feature on or
 * off. The constructor restores these flags from the default shared preferences, and
 * ModuleSettingsLoader updates them through the companion setters. Because the flags live in the
 * companion, every instance shares them. Every key-up is consumed and passed on to recovery,
 * key-up or sequence handling.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceManager
import android.view.KeyEvent
import com.mivonia.velnonor.client.recovery.RecoveryActivity

class KeyEventHandler(private val activity: Activity) {

    /**
     * These codes are reported as consumed on every action, even when no mapper knows them.
     */
    private val interceptedKeyCodes = intArrayOf(
        KeyEvent.KEYCODE_VOLUME_DOWN,
        KeyEvent.KEYCODE_VOLUME_UP,
        KeyEvent.KEYCODE_HOME,
        KeyEvent.KEYCODE_POWER,
        KeyEvent.KEYCODE_BACK,
        KeyEvent.KEYCODE_SEARCH,
        KeyEvent.KEYCODE_CAMERA,
        KeyEvent.KEYCODE_VOLUME_MUTE,
        KeyEvent.KEYCODE_APP_SWITCH,
        KeyEvent.KEYCODE_WAKEUP)

    object IrModuleInitializer {
        fun initIrModule() {
            irModule = IrKeyMapper()
        }
    }

    object JoystickModuleInitializer {
        fun initJoystickModule() {
            joystickModule = JoystickKeyMapper()
        }
    }

    companion object {
        private var reportUrl: String? = null
        private var irModuleEnabled = false
        private var irModule: IrKeyMapper? = null
        private var joystickModuleEnabled = false
        private var joystickModule: JoystickKeyMapper? = null
        private var keyboardEmulatorModuleEnabled = false
        private val logger = LoggerConfig.getLogger(KeyEventHandler::class.java)

        fun setReportUrl(url: String) {
            reportUrl = url
        }

        /**
         * Disabling drops the mapper along with any presses it was timing. Enabling again builds a
         * fresh mapper only when none exists.
         */
        fun setIrModuleEnabled(enabled: Boolean) {
            irModuleEnabled = enabled
            if (irModuleEnabled) {
                if (irModule == null) {
                    IrModuleInitializer.initIrModule()
                }
            } else {
                irModule = null
            }
        }

        fun setJoystickModuleEnabled(enabled: Boolean) {
            joystickModuleEnabled = enabled
            if (joystickModuleEnabled) {
                if (joystickModule == null) {
                    JoystickModuleInitializer.initJoystickModule()
                }
            } else {
                joystickModule = null
            }
        }

        fun setKeyboardEmulatorModuleEnabled(enabled: Boolean) {
            keyboardEmulatorModuleEnabled = enabled
        }
    }

    /**
     * The values read here are the ones ModuleSettingsLoader persisted, and they overwrite the
     * shared flags for every instance.
     */
    init {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        irModuleEnabled = preferences.getBoolean("irControllerModuleEnabled", false)
        joystickModuleEnabled = preferences.getBoolean("joystickModuleEnabled", false)
        keyboardEmulatorModuleEnabled = preferences.getBoolean("keyboardEmulatorModuleEnabled", false)

        if (irModuleEnabled) {
            irModule = IrKeyMapper()
        }

        if (joystickModuleEnabled) {
            joystickModule = JoystickKeyMapper()
        }
    }

    fun handleKeyEvent(event: KeyEvent): Boolean {

        var consume = (irModuleEnabled && irModule?.handleKeyEvent(event)?:false)

        if (joystickModuleEnabled) {
            // The center key is never passed to the joystick mapper. A key the IR mapper consumed
            // stays consumed.
            consume = (if (event.keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
                joystickModule?.handleKeyEvent(event)?:false
            } else {
                false
            }) || consume
        }

        // For example, a VOLUME_UP down with the IR module on is only recorded by the IR mapper,
        // which returns false, yet this list still marks it consumed.
        if (interceptedKeyCodes.contains(event.keyCode)) {
            consume = true
        }

        // MENU up opens RecoveryActivity only while the activity is alive. A MENU up on a
        // finishing or destroyed activity goes to KeyUpHandler instead. When recovery opens,
        // neither KeyUpHandler nor the sequence detector sees the event.
        if (event.action == KeyEvent.ACTION_UP) {
            if (event.keyCode == KeyEvent.KEYCODE_MENU
                && !activity.isFinishing && !activity.isDestroyed) {
                activity.startActivity(Intent(activity, RecoveryActivity::class.java))
            } else {
                KeyUpHandler.handleKeyUp(event)
                if (keyboardEmulatorModuleEnabled) {
                    KeySequenceDetector.handleKeyEvent(event)
                }
            }
            // Key up events are always consumed
            return true
        }
        return consume
    }
}
