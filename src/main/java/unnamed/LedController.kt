/*
 * Applies LED commands received on the event bus. Each command becomes a color task on a
 * single-thread executor, so the writes run one at a time in arrival order. The last command is
 * kept so that turnOff can replay its device and port with black. start must come before any event
 * or turnOff, because the executor is lateinit; start creates the executor before registering.
 */
package unnamed

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class LedController {

    private lateinit var ledControlExecutorService: ExecutorService
    /**
     * Every event replaces this. turnOff changes this same object in place.
     */
    private var lastEvent: LedCommand? = null

    fun start() {
        ledControlExecutorService = Executors.newSingleThreadExecutor()
        turnOff()
        EventBus.getDefault().register(this)
    }

    fun stop() {
        turnOff()
        EventBus.getDefault().unregister(this)
        // shutdown() still runs the "off" task turnOff queued; shutdownNow would drop it.
        ledControlExecutorService.shutdown()
    }

    @Subscribe(sticky = true)
    fun onLedEvent(event: LedCommand) {
        lastEvent = event
        dispatchEvent(event, false)
    }

    private fun submitSocketColor(port: Int, color: LedColor) {
        ledControlExecutorService.submit(SocketColorTask(port, color))
    }

    private fun submitShellColor(color: LedColor) {
        ledControlExecutorService.submit(FrontLedTask(color))
    }

    private fun submitSysfsColor(location: String, color: LedColor) {
        ledControlExecutorService.submit(SysfsColorTask(location, color))
    }

    fun turnOff() {
        // Before the first command nothing happens. After that, the kept command is set to black
        // in place, and for the sysfs type its location is widened to both LED groups so every LED
        // goes dark.
        lastEvent?.let {
            it.color = LedColor(0, 0, 0)
            dispatchEvent(it, true)
        }
    }

    private fun dispatchEvent(command: LedCommand, combined: Boolean) {
        // After stop the executor would reject tasks, so dispatch is skipped rather than throwing.
        // An unknown device type submits nothing.
        if (!ledControlExecutorService.isShutdown)
            when (command.deviceType) {
                "Philips" -> submitSocketColor(command.port, command.color)
                "Mimo" -> submitShellColor(command.color)
                "Qbic" -> {
                    if (combined) command.locationType = "front,side"
                    submitSysfsColor(command.locationType, command.color)
                }
            }
    }
}
