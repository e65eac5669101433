package unnamed

import android.util.SparseLongArray
import android.view.KeyEvent
import java.util.concurrent.TimeUnit

/**
 * This class provides base functionality to handle keys with long-press and short-press modes.
 * It maps a KeyEvent's keyCode to a custom-defined String label and dispatches an event
 * unique to the button's press type.
 */
abstract class LongPressKeyHandler {

    // SparseLongArray for when we care about the difference of long press and short press
    private val pressTimes = SparseLongArray()

    // Properties for retaining necessary state information from key press to key up
    private var currentKeyName: String? = null
    private var currentKeyIndex: Int = 0

    companion object {
        /**
         * Hold time in milliseconds after which a repeated key-down counts as a long press.
         */
        const val LONG_PRESS_DELTA_MILLIS = 500L
    }

    /**
     * For a given implementation, this method allows the handler to remap an original KeyEvent
     * keyCode to a more readable event name.
     */
    abstract fun mapKeyName(keyCode: Int): String?

    /**
     * This method should be called in the KeyEventHandler with each KeyEvent. If its structure
     * is appropriate for dispatching an event, then it will dispatch an event, and it will return true.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean {

        // Keys the subclass maps to null are ignored and reported as not handled.
        currentKeyName = mapKeyName(event.keyCode)
        val keyName = currentKeyName ?: return false

        // Key up dispatches the plain name only when a down for the same key code was recorded.
        if (event.action == KeyEvent.ACTION_UP) {
            currentKeyIndex = pressTimes.indexOfKey(event.keyCode)
            return if (currentKeyIndex >= 0) {
                pressTimes.removeAt(currentKeyIndex)
                SensorEvent.dispatch(EventName(keyName))
                true
            } else {
                false
            }
        } else if (event.action == KeyEvent.ACTION_DOWN) {
            // The first down stores a monotonic timestamp and returns false. Repeats dispatch
            // "<name>_LONGPRESS" once 500 ms have passed. For example, a down at 0 ms and a repeat
            // at 520 ms dispatch "IR_HOME_LONGPRESS" for home.
            currentKeyIndex = pressTimes.indexOfKey(event.keyCode)
            if (currentKeyIndex < 0) {
                // Only a first down starts a press: the repeats of a key held on after its long
                // press find no entry and record none, so its release dispatches nothing.
                if (event.repeatCount == 0) {
                    pressTimes.append(event.keyCode, System.nanoTime())
                }
            } else {
                val elapsedNanos = System.nanoTime() - pressTimes.valueAt(currentKeyIndex)
                val elapsedTime = TimeUnit.NANOSECONDS.toMillis(elapsedNanos)
                if (elapsedTime >= LONG_PRESS_DELTA_MILLIS) {
                    val longPressKey = keyName + "_LONGPRESS"
                    SensorEvent.dispatch(EventName(longPressKey))
                    pressTimes.append(event.keyCode, System.nanoTime())
                    pressTimes.removeAt(currentKeyIndex)
                    return true
                }
            }
        }
        // Other actions, and repeats under 500 ms, are not consumed.
        return false
    }
}
