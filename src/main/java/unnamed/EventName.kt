/*
 * Wraps an event name as a SensorEvent, so each construction also bumps the shared SensorEvent
 * counter; equality and hash depend only on the name.
 */
package unnamed

import org.json.JSONObject

/**
 * Event that carries an event name
 *
 * @param value event name
 */
class EventName(value: String) : SensorEvent() {

    private val eventName: String

    init {
        this.eventName = value
    }

    /**
     * Builds a new JSONObject on each call, so the name click yields {"event":"click"}.
     */
    override fun toString(): String {
        val json = JSONObject()
        json.put("event", this.eventName)
        return json.toString()
    }

    private companion object EventNameCompanion

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EventName) return false
        return this.eventName == other.eventName
    }

    override fun hashCode(): Int {
        return this.eventName.hashCode()
    }
}
