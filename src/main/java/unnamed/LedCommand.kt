/*
 * Parses a semicolon-separated LED control string into device type, location, port and RGB color.
 * Any text that fails to match makes the constructor throw IllegalArgumentException.
 */
package unnamed

import java.util.regex.Pattern

class LedCommand(ledStr: String) {

    val deviceType: String
    val port: Int
    var locationType: String
    var color: LedColor

    init {
        val matcher = PATTERN.matcher(ledStr)
        if (!matcher.find()) {
            throw IllegalArgumentException("Cannot parse Led Control command! ($ledStr)")
        }

        deviceType = matcher.group(1)
        locationType = matcher.group(2)
        // A port too long for an Int throws NumberFormatException, which is itself an
        // IllegalArgumentException.
        port = Integer.valueOf(matcher.group(3))
        val red = Integer.valueOf(matcher.group(4), 16)
        val green = Integer.valueOf(matcher.group(5), 16)
        val blue = Integer.valueOf(matcher.group(6), 16)
        color = LedColor(red, green, blue)
    }

    companion object {
        /**
         * The pattern is anchored with ^ but not $, so trailing text is accepted. As an example,
         * ...;ledControlPort=5;ledControlColor=#FF8000 gives port 5 and color (255, 128, 0). The
         * location group also accepts a comma pair such as front,side.
         */
        private val PATTERN = Pattern.compile("^ledControlDevice=(Mimo|Philips|Qbic);ledControlLedLocationType=(\\w+|\\w+,\\w+);ledControlPort=(\\d+);ledControlColor=#([0-9A-f]{2})([0-9A-f]{2})([0-9A-f]{2})")
    }
}
