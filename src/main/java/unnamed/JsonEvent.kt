/*
 * Wraps a JSONObject as a SensorEvent whose string form is that object's JSON text and whose
 * equality and hash follow the wrapped object's own.
 */
package unnamed

import org.json.JSONObject

/**
 * Event that send a JSONObject
 *
 * @param value
 */
class JsonEvent(value: JSONObject) : SensorEvent() {

    private val value: JSONObject

    init {
        this.value = value
    }

    override fun toString(): String {
        return this.value.toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JsonEvent) return false
        return this.value == other.value
    }

    override fun hashCode(): Int {
        return this.value.hashCode()
    }
}
