/*
 * Collects the characters of keys that arrive less than 400 ms apart. On TAB or ENTER it
 * dispatches them joined into one event name and clears the buffer, and a longer gap discards what
 * was collected. For example, typing a, b, then ENTER quickly dispatches "ab".
 */
package unnamed

import android.view.KeyEvent
import java.util.concurrent.TimeUnit

class KeySequenceDetector {

    companion object {
        private var lastKeyTime: Long = 0
        private val keyBuffer: MutableList<Char> = mutableListOf()
        private val sequenceKeyCodes: IntArray = intArrayOf(
            KeyEvent.KEYCODE_TAB,
            KeyEvent.KEYCODE_ENTER,
        )

        fun handleKeyEvent(event: KeyEvent) {
            if (TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastKeyTime) >= 400) {
                keyBuffer.clear()
            }
            if (sequenceKeyCodes.contains(event.keyCode)) {
                SensorEvent.dispatch(EventName(keyBuffer.joinToString("")))
                keyBuffer.clear()
            } else {
                keyBuffer.add(event.unicodeChar.toChar())
                lastKeyTime = System.nanoTime()
            }
        }
    }
}
