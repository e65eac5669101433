/*
 * Names gamepad buttons for LongPressKeyHandler: the sixteen numbered buttons, the letter buttons
 * A, B, C, X, Y and Z, the shoulder and trigger buttons, both thumbstick presses, and the mode,
 * start and select buttons. Any other code, D-pad codes included, maps to null. The base handler
 * then returns false, and this mapper does not mark the event consumed.
 */
package unnamed

import android.view.KeyEvent

class JoystickKeyMapper : LongPressKeyHandler() {

    /**
     * A short press dispatches the name on key up, for example JOYSTICK_BUTTON_A. A hold that
     * repeats at least 500 ms after the first down dispatches JOYSTICK_BUTTON_A_LONGPRESS once,
     * and after that its release dispatches nothing.
     */
    override fun mapKeyName(keyCode: Int): String? {
        return when (keyCode) {
            KeyEvent.KEYCODE_BUTTON_1 -> "JOYSTICK_BUTTON_1"
            KeyEvent.KEYCODE_BUTTON_2 -> "JOYSTICK_BUTTON_2"
            KeyEvent.KEYCODE_BUTTON_3 -> "JOYSTICK_BUTTON_3"
            KeyEvent.KEYCODE_BUTTON_4 -> "JOYSTICK_BUTTON_4"
            KeyEvent.KEYCODE_BUTTON_5 -> "JOYSTICK_BUTTON_5"
            KeyEvent.KEYCODE_BUTTON_6 -> "JOYSTICK_BUTTON_6"
            KeyEvent.KEYCODE_BUTTON_7 -> "JOYSTICK_BUTTON_7"
            KeyEvent.KEYCODE_BUTTON_8 -> "JOYSTICK_BUTTON_8"
            KeyEvent.KEYCODE_BUTTON_9 -> "JOYSTICK_BUTTON_9"
            KeyEvent.KEYCODE_BUTTON_10 -> "JOYSTICK_BUTTON_10"
            KeyEvent.KEYCODE_BUTTON_11 -> "JOYSTICK_BUTTON_11"
            KeyEvent.KEYCODE_BUTTON_12 -> "JOYSTICK_BUTTON_12"
            KeyEvent.KEYCODE_BUTTON_13 -> "JOYSTICK_BUTTON_13"
            KeyEvent.KEYCODE_BUTTON_14 -> "JOYSTICK_BUTTON_14"
            KeyEvent.KEYCODE_BUTTON_15 -> "JOYSTICK_BUTTON_15"
            KeyEvent.KEYCODE_BUTTON_16 -> "JOYSTICK_BUTTON_16"
            KeyEvent.KEYCODE_BUTTON_A -> "JOYSTICK_BUTTON_A"
            KeyEvent.KEYCODE_BUTTON_B -> "JOYSTICK_BUTTON_B"
            KeyEvent.KEYCODE_BUTTON_C -> "JOYSTICK_BUTTON_C"
            KeyEvent.KEYCODE_BUTTON_X -> "JOYSTICK_BUTTON_X"
            KeyEvent.KEYCODE_BUTTON_Y -> "JOYSTICK_BUTTON_Y"
            KeyEvent.KEYCODE_BUTTON_Z -> "JOYSTICK_BUTTON_Z"
            KeyEvent.KEYCODE_BUTTON_L1 -> "JOYSTICK_BUTTON_L1"
            KeyEvent.KEYCODE_BUTTON_L2 -> "JOYSTICK_BUTTON_L2"
            KeyEvent.KEYCODE_BUTTON_R1 -> "JOYSTICK_BUTTON_R1"
            KeyEvent.KEYCODE_BUTTON_R2 -> "JOYSTICK_BUTTON_R2"
            KeyEvent.KEYCODE_BUTTON_MODE -> "JOYSTICK_BUTTON_MODE"
            KeyEvent.KEYCODE_BUTTON_THUMBL -> "JOYSTICK_BUTTON_THUMBL"
            KeyEvent.KEYCODE_BUTTON_THUMBR -> "JOYSTICK_BUTTON_THUMBR"
            KeyEvent.KEYCODE_BUTTON_START -> "JOYSTICK_BUTTON_START"
            KeyEvent.KEYCODE_BUTTON_SELECT -> "JOYSTICK_BUTTON_SELECT"
            else -> null
        }
    }
}
