package info.velnonor.module.hp.handler

import unnamed.AsyncLogger
import unnamed.LoggerConfig

private val LOG: AsyncLogger = LoggerConfig.getLogger(PrinterHandler::class.java)

/**
 * What the print, scan and copy handlers share: the task types they report and [execute].
 */
interface PrinterHandler {

    enum class TaskType {
        PRINT,
        SCAN,
        COPY
    }

    /**
     * Runs a request to the HP SDK. What it throws is logged, so the task is not reported as
     * launched and the service goes on.
     */
    fun execute(request: () -> Unit) {
        try {
            request()
        } catch (e: Exception) {
            LOG.error("Printer request failed!", e)
        }
    }
}
