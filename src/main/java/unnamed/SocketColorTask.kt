/*
 * Sends one 9-byte LED frame over a TCP connection to a port at the address
 * InetAddress.getLocalHost() resolves. A color that is off sends the off frame; any other color
 * sends a frame with its RGB bytes and a checksum. Each task opens a new connection, and use
 * closes it. Any IOException, including a refused connection, is logged and swallowed, so the
 * caller never sees a failure.
 */
package unnamed

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.experimental.xor

class SocketColorTask(private val port: Int, private val ledColor: LedColor) : Runnable {
    override fun run() {
        try {
            val LED_COMMAND = ByteArray(9)

            if(ledColor.isOff) {
                LED_COMMAND[0] = 0x09
                LED_COMMAND[1] = 0x01
                LED_COMMAND[2] = 0x00
                LED_COMMAND[3] = 0xF3.toByte()
                LED_COMMAND[4] = 0x00
                LED_COMMAND[5] = 0x00
                LED_COMMAND[6] = 0x00
                LED_COMMAND[7] = 0x00
                LED_COMMAND[8] = 0xFB.toByte()
            } else {
                LED_COMMAND[0] = 0x09
                LED_COMMAND[1] = 0x01
                LED_COMMAND[2] = 0x00
                LED_COMMAND[3] = 0xF3.toByte()
                LED_COMMAND[4] = 0x01
                // toByte keeps the low 8 bits, so 255 becomes 0xFF (-1 as a signed byte) and
                // values above 255 wrap.
                LED_COMMAND[5] = ledColor.red.toByte()
                LED_COMMAND[6] = ledColor.green.toByte()
                LED_COMMAND[7] = ledColor.blue.toByte()
                // Checksum: XOR of all preceding bytes, 0xFA being the XOR of the five header bytes
                LED_COMMAND[8] = ledColor.red.toByte() xor 0xFA.toByte() xor ledColor.green.toByte() xor ledColor.blue.toByte()
            }

            Socket().use { socket ->
                socket.connect(InetSocketAddress(InetAddress.getLocalHost(), port))
                // soTimeout only affects reads and none are made here. It is set after connect, so
                // the connect has no explicit timeout.
                socket.soTimeout = 100
                socket.tcpNoDelay = true
                socket.sendBufferSize = 64

                val os = socket.getOutputStream()
                os.write(LED_COMMAND)
                os.flush()
                // Closing the stream closes the socket, and the second close made by use then has
                // no further effect.
                os.close()
            }

        } catch (e: IOException) {
            logger.error("Failed to set Led Color!")
        }
    }

    companion object {
        private val logger = LoggerConfig.getLogger(SocketColorTask::class.java)
    }
}
