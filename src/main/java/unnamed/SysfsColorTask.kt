/*
 * Sets LED brightness by writing each color component as a decimal to sysfs brightness files under
 * a configurable root. The front group maps red, green and blue to three named LED files, and the
 * side group uses the red, green and blue files. The location string picks which groups are
 * written, and missing files are skipped without error. An IOException stops the rest of that
 * group's writes and is logged, while the other group is still written.
 */
package unnamed

import com.mivonia.velnonor.client.VelnonorApplication
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter

class SysfsColorTask(private val locationType: String, private val ledColor: LedColor) : Runnable {
    override fun run() {
        // Matching is exact, so "side,front" or a value with spaces writes nothing.
        when(locationType) {
            "front" -> writeFrontLeds(ledColor.red, ledColor.green, ledColor.blue)
            "side" -> writeRgbLeds(ledColor.red, ledColor.green, ledColor.blue)
            "front,side" -> {
                writeFrontLeds(ledColor.red, ledColor.green, ledColor.blue)
                writeRgbLeds(ledColor.red, ledColor.green, ledColor.blue)
            }
        }
    }

    private fun writeFrontLeds(r: Int, g: Int, b: Int) {
        val red = File("$sysfsRoot/class/leds/power/brightness")
        val green = File("$sysfsRoot/class/leds/status/brightness")
        val blue = File("$sysfsRoot/class/leds/nfc/brightness")

        try {
            // All three writes share one try, so a failure on red also skips green and blue.
            writeValue(red, r.toString())
            writeValue(green, g.toString())
            writeValue(blue, b.toString())
        } catch (e: IOException) {
            logger.error(e)
        }
    }

    private fun writeRgbLeds(r: Int, g: Int, b: Int) {
        val red = File("$sysfsRoot/class/leds/red/brightness")
        val green = File("$sysfsRoot/class/leds/green/brightness")
        val blue = File("$sysfsRoot/class/leds/blue/brightness")

        try {
            writeValue(red, r.toString())
            writeValue(green, g.toString())
            writeValue(blue, b.toString())
        } catch (e: IOException) {
            logger.error(e)
        }
    }

    /**
     * The value is written with println, so the file receives the number followed by a newline,
     * for example 128 and a line break.
     */
    private fun writeValue(file: File?, value: String?) {
        if (file != null && file.exists() && value != null) {
            val fos = FileOutputStream(file)
            val ps = PrintWriter(file)
            ps.println(value)
            ps.flush()
            ps.close()
            fos.close()
        }
    }

    /**
     * sysfsRoot is read from preferences on every access, so a changed setting applies to the next
     * path built. It also falls back to "/sys" when the preferences object itself is null.
     */
    companion object {
        private val logger = LoggerConfig.getLogger(SysfsColorTask::class.java)

        /**
         * Root of the LED files: "/sys", or the setting "ledSysfsRoot" when it is given.
         */
        private val sysfsRoot: String
            get() = VelnonorApplication.preferences?.getString("ledSysfsRoot", null) ?: "/sys"
    }
}
