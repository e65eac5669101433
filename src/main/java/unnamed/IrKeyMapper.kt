/*
 * Gives IR names to a fixed set of key codes: home, menu, back, channel, volume, mute, power, and
 * the D-pad including its four diagonals. Every other code maps to null, which makes
 * LongPressKeyHandler ignore the event. Each name is dispatched on release. If a held key repeats
 * at least 500 ms after its first down, the name is dispatched with "_LONGPRESS" appended instead,
 * for example IR_HOME_LONGPRESS.
 */
package unnamed

import android.view.KeyEvent

class IrKeyMapper : LongPressKeyHandler() {

    override fun mapKeyName(keyCode: Int): String? {
        return  when (keyCode) {
            KeyEvent.KEYCODE_HOME -> "IR_HOME"
            KeyEvent.KEYCODE_MENU -> "IR_MENU"
            KeyEvent.KEYCODE_BACK -> "IR_BACK"
            KeyEvent.KEYCODE_CHANNEL_UP -> "IR_CHANNEL_UP"
            KeyEvent.KEYCODE_CHANNEL_DOWN -> "IR_CHANNEL_DOWN"
            KeyEvent.KEYCODE_VOLUME_UP -> "IR_VOLUME_UP"
            KeyEvent.KEYCODE_VOLUME_DOWN -> "IR_VOLUME_DOWN"
            KeyEvent.KEYCODE_DPAD_UP -> "IR_UP"
            KeyEvent.KEYCODE_DPAD_DOWN -> "IR_DOWN"
            KeyEvent.KEYCODE_DPAD_LEFT -> "IR_LEFT"
            KeyEvent.KEYCODE_DPAD_RIGHT -> "IR_RIGHT"
            KeyEvent.KEYCODE_DPAD_CENTER -> "IR_CENTER"
            KeyEvent.KEYCODE_POWER -> "IR_POWER"
            KeyEvent.KEYCODE_VOLUME_MUTE -> "IR_VOLUME_MUTE"
            KeyEvent.KEYCODE_DPAD_UP_RIGHT -> "IR_UP_RIGHT"
            KeyEvent.KEYCODE_DPAD_UP_LEFT -> "IR_UP_LEFT"
            KeyEvent.KEYCODE_DPAD_DOWN_RIGHT -> "IR_DOWN_RIGHT"
            KeyEvent.KEYCODE_DPAD_DOWN_LEFT -> "IR_DOWN_LEFT"
            else -> null
        }
    }
}
