/*
 * Detects the device being lifted from accelerometer readings. Each reading's distance from a
 * slowly updated baseline goes into an 80-slot ring, and the slots above a threshold are counted.
 * Every third reading that count enters a 20-entry averaging deque. When the average reaches 40,
 * onLifted fires once, and a timer restarted on every such reading calls onLowered once delay
 * milliseconds pass with no further restart.
 */
package unnamed

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import java.util.Arrays
import java.util.Timer
import java.util.TimerTask

class LiftDetector(private val delay: Int, private val callback: LiftCallback) : SensorEventListener {
    private var lastX: Float = 0f
    private var lastY: Float = 0f
    private var lastZ: Float = 0f

    private var averageCount = 0
    private var movingCount = 0
    private var timer: Timer? = null

    @Volatile
    private var mLifted: Boolean = false
    private val deltas = FloatArray(80)
    /**
     * -1 marks the first reading, which only seeds the baseline. After that the counter grows by
     * one per accelerometer event and indexes the ring modulo 80.
     */
    private var counted: Int = -1
    private val average = AverageDeque<Int>(20)

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

    }

    override fun onSensorChanged(sensorEvent: SensorEvent) {
        if (sensorEvent.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            if (counted == -1) {
                Arrays.fill(deltas, 0f)
                lastX = sensorEvent.values[0]
                lastY = sensorEvent.values[1]
                lastZ = sensorEvent.values[2]
            } else {
                val deltaX = Math.abs(sensorEvent.values[0] - lastX)
                val deltaY = Math.abs(sensorEvent.values[1] - lastY)
                val deltaZ = Math.abs(sensorEvent.values[2] - lastZ)
                // This is the sum of absolute per-axis differences. For example, a reading of
                // (0.2, 9.9, 0.1) against a baseline of (0, 9.8, 0) gives about 0.4, which is
                // below the 0.5 threshold.
                deltas[counted % 80] = deltaX + deltaY + deltaZ
                countMoving()

                // The average is refreshed only every third reading. averageCount keeps its last
                // value in between, so the check below sees that value on the other readings too.
                if (counted % 3 == 0) {
                    average.offer(movingCount)
                    averageCount = average.averageInt
                }
                // An average of 40 of 80 slots means about half of the recent readings showed
                // movement.
                if (averageCount >= 40) {
                    startTimer()
                    // mLifted limits onLifted to one call per lift. It is cleared on the timer
                    // thread, which is why it is @Volatile.
                    if (!mLifted) {
                        callback.onLifted()
                        mLifted = true

                    }
                }

                // Low-pass filtered baseline of the acceleration
                lastX = lastX * lowPassCoeff + sensorEvent.values[0] * 0.1f
                lastY = lastY * lowPassCoeff + sensorEvent.values[1] * 0.1f
                lastZ = lastZ * lowPassCoeff + sensorEvent.values[2] * 0.1f
            }

            counted++
        }
    }

    /**
     * All 80 slots are rescanned on every reading. Before the ring fills, the unused slots hold 0
     * and never count.
     */
    private fun countMoving() {
        movingCount = 0
        for (x in deltas) {
            if (x > MOTION_THRESHOLD) {
                movingCount++
            }
        }
    }

    /**
     * This can also be called from outside to drop a pending onLowered. mLifted then stays true
     * until a later timer runs out.
     */
    fun cancelTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    fun startTimer() {
        cancelTimer()
        timer = Timer(SystemUtils.getTag(LiftDetector::class.java, "LiftingTimer"))
        // onLowered runs on this Timer's own thread, not on the sensor thread.
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                callback.onLowered()
                mLifted = false
            }
        }, delay.toLong())
    }

    companion object {

        private const val lowPassCoeff = 0.9f
        private const val MOTION_THRESHOLD = 0.5
    }
}
