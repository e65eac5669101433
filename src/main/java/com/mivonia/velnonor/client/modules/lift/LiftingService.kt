/*
 * Bound Android service that watches the accelerometer through a LiftDetector and reports lifts
 * and put-downs as SensorEvent dispatches. A client binds, gets the service from LiftingBinder,
 * and calls start or startDefault to register the detector. The detector calls back into onLifted
 * and onLowered, and reset restarts its timer. onDestroy releases the registration through the
 * same close step.
 */
package com.mivonia.velnonor.client.modules.lift

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Binder
import android.os.IBinder
import unnamed.LiftCallback
import unnamed.LiftDetector
import unnamed.LoggerConfig
import unnamed.EventName
import unnamed.SensorEvent

class LiftingService : Service(), LiftCallback {
    companion object {
        private val logger = LoggerConfig.getLogger(LiftingService::class.java)
    }

    private var sensorManager: SensorManager? = null
    private var accelerometer: Sensor? = null
    private var listener: LiftDetector? = null

    private val binder = LiftingBinder()

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * START_STICKY has the system recreate the service after killing it, but this does not start
     * sensing; only start does.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = Service.START_STICKY

    override fun onCreate() {
        logger.debug("onCreate-Begin")
        logger.debug("onCreate-End")
    }

    override fun onDestroy() {
        logger.debug("onDestroy-Begin")
        close()
        logger.debug("onDestroy-End")
    }

    /**
     * Returns false and changes no field when the device lacks the accelerometer feature. The
     * timeout is in seconds and reaches LiftDetector in milliseconds, so the default 30 becomes
     * 30000.
     */
    fun start(timeout: Int = 30): Boolean {
        logger.debug("Initializing lifting service…")
        // Releasing the previous detector first means repeated starts leave only the newest
        // detector registered.
        close()
        val pm = applicationContext.packageManager
        val hasAccelerometer = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)
        var initialized = false
        if(hasAccelerometer) {
            sensorManager = applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            accelerometer = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            listener = LiftDetector(timeout * 1000, this)
            sensorManager!!.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST)
            logger.info("Lifting module initialized successfully.")
            initialized = true
        } else {
            logger.warn("No accelerometer have been found in the device, unable to start Lifting module.")
        }
        return initialized
    }

    /**
     * Unregisters only when all three fields are set, so before the first successful start only
     * the null-safe timer cancel runs.
     */
    private fun close() {
        listener?.cancelTimer()
        if(sensorManager != null && listener != null && accelerometer != null) {
            sensorManager?.unregisterListener(listener, accelerometer)
        }
    }

    fun reset() {
        listener?.startTimer()
    }

    override fun onLifted() {
        logger.info("Device has been lifted up.")
        SensorEvent.dispatch(EventName("LIFT_UP"), true)
    }

    override fun onLowered() {
        logger.debug("Timeout, it seems device has been put down.")
        SensorEvent.dispatch(EventName("PUT_DOWN"), true)
    }


    fun startDefault(): Boolean = start()

    inner class LiftingBinder : Binder() {
        fun getService(): LiftingService = this@LiftingService
    }
}
