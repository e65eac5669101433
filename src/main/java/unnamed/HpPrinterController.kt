/*
 * Forwards printer commands from the event bus to a background service. startService registers for
 * events and starts the service. Each HpCommandEvent is checked against the HpCommand enum and
 * then sent to the service as an intent extra. startService must not run twice without stopService
 * in between, because EventBus rejects registering the same subscriber twice.
 */
package unnamed

import android.content.Context
import android.content.Intent
import info.velnonor.module.hp.HpPrinterService
import info.velnonor.module.hp.utils.HpCommand
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class HpPrinterController(private val context: Context) {

    fun startService() {
        EventBus.getDefault().register(this)

        val printerSrv = Intent(context, HpPrinterService::class.java)
        SystemUtils.startServiceCompat(context, printerSrv)
    }

    fun stopService() {
        EventBus.getDefault().unregister(this)

        val printerSrv = Intent(context, HpPrinterService::class.java)
        context.stopService(printerSrv)
    }

    /**
     * The subscription is sticky, so registration delivers the last posted command at once; a
     * command posted before startService still reaches the service.
     */
    @Subscribe(sticky = true)
    fun onHpPrinterEvent(event: HpCommandEvent) {
        try {
            // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
            // which the catch logs and drops.
            val hpCommand = HpCommand.valueOf(event.hpCommand)
            val srvIntent = Intent(context, HpPrinterService::class.java)
                    .putExtra("hpCommandExtra", hpCommand.toString())
            SystemUtils.startServiceCompat(context, srvIntent)
        } catch (e: IllegalArgumentException) {
            logger.error("Cannot parse Hp printer command!")
        }
    }

    companion object {
        private val logger = LoggerConfig.getLogger(HpPrinterController::class.java)
    }
}
