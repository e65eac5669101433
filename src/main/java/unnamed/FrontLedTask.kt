/*
 * Drives the front red and green LEDs by writing brightness files through a root shell. Each
 * channel is either fully on (255) when its color component is positive or off (0), so only four
 * states exist, and the blue component is ignored. Both writes are joined with andCommand into one
 * ShellCommand before execution.
 */
package unnamed

import com.mivonia.utils.shell.ShellProcess

class FrontLedTask(private val ledColor: LedColor) : Runnable {
    override fun run() {
        when {
            // The levels are not kept: for example, LedColor(10, 200, 0) has both components
            // positive, so both LEDs get 255.
            ledColor.red > 0 && ledColor.green > 0 -> {
                val command = ShellCommand("echo 255 > /sys/devices/platform/leds-gpio/leds/led-front-red/brightness")
                        .andCommand("echo 255 > /sys/devices/platform/leds-gpio/leds/led-front-green/brightness")

                ShellProcess(command)
                        .setUseRoot(true)
                        .execute()
            }
            ledColor.red > 0 && ledColor.green == 0 -> {
                val command = ShellCommand("echo 255 > /sys/devices/platform/leds-gpio/leds/led-front-red/brightness")
                        .andCommand("echo 0 > /sys/devices/platform/leds-gpio/leds/led-front-green/brightness")

                ShellProcess(command)
                        .setUseRoot(true)
                        .execute()
            }
            ledColor.red == 0 && ledColor.green > 0 -> {
                val command = ShellCommand("echo 255 > /sys/devices/platform/leds-gpio/leds/led-front-green/brightness")
                        .andCommand("echo 0 > /sys/devices/platform/leds-gpio/leds/led-front-red/brightness")

                ShellProcess(command)
                        .setUseRoot(true)
                        .execute()
            }
            else -> {
                val command = ShellCommand("echo 0 > /sys/devices/platform/leds-gpio/leds/led-front-red/brightness")
                        .andCommand("echo 0 > /sys/devices/platform/leds-gpio/leds/led-front-green/brightness")

                ShellProcess(command)
                        .setUseRoot(true)
                        .execute()
            }
        }
    }
}
