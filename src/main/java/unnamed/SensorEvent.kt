package unnamed

import com.mivonia.velnonor.client.backend.LicenseType
import org.greenrobot.eventbus.EventBus

abstract class SensorEvent {

    /**
     * Runs for every subclass instance, so eventCount also counts events that dispatch later drops
     * or is never given.
     */
    init {
        count++;
    }

    companion object SensorEventCompanion {

        private val logger = LoggerConfig.getLogger(SensorEvent::class.java)

        private var count: Long = 0L

        @JvmStatic
        val eventCount: Long
            get() = count

        @JvmStatic
        fun resetCount() {
            count = 0
        }

        /**
         * Posts the event on the event bus when the license allows it.
         * A sticky event is always posted, a normal one only when sensor events are registered.
         */
        @JvmStatic
        fun dispatch(event: SensorEvent, sticky: Boolean = false) {
            if (LicenseType.isEnterprise) {
                val eventBus = EventBus.getDefault()
                when {
                    sticky -> eventBus.postSticky(event)
                    // With no registration a normal event is dropped silently; a sticky event in
                    // the branch above is posted even then.
                    eventBus.hasSubscriberForEvent(SensorEvent::class.java) -> eventBus.post(event)
                }
            } else {
                logger.warn("Enterprise license is required for sending sensor event.")

            }
        }
    }
}
