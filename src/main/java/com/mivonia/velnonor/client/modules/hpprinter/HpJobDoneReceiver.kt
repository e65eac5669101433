/*
 * Turns the job-done broadcast from the HP printer service into a dispatched SensorEvent, adding
 * the intent's "extra" string to the event name when there is one.
 */
package com.mivonia.velnonor.client.modules.hpprinter

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import unnamed.LoggerConfig
import unnamed.EventName
import unnamed.SensorEvent

class HpJobDoneReceiver : BroadcastReceiver() {
    companion object {
        private val  logger = LoggerConfig.getLogger(HpJobDoneReceiver::class.java)
    }
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let {
            logger.debug("Job done received!")
            val extra = it.getStringExtra("extra")
            // Null and empty extras both give plain "jobDone", while extra "ok" gives "jobDone :
            // ok".
            val event = if (extra.isNullOrEmpty()) {
                EventName("jobDone")
            } else {
                logger.debug("Job has extra: $extra")
                EventName("jobDone : $extra")
            }
          SensorEvent.dispatch(event)
        }
    }
}
