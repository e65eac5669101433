package unnamed

import android.content.Context
import com.hp.jetadvantage.link.api.copier.CopyAttributes
import com.hp.jetadvantage.link.api.copier.CopyletAttributes
import info.velnonor.module.hp.handler.PrinterHandler

/**
 * A class for making Copy requests through the HP Module.
 *
 */
class CopyHandler(
    private val context: Context,
    private val attributesCaps: CopyCapabilities,
    private val printerTaskCallback: PrinterTaskCallback
) : PrinterHandler {
    
    /**
     * Requests a copy through [PrinterHandler.execute] and tells the callback
     * that the copy task was launched.
     *
     * @param showSettingsUi a flag that is set to show the copy settings.
     */
    fun startCopy(showSettingsUi: Boolean) {
        // The copy attributes come from the CopyCapabilities given at construction, not from a
        // fresh query to the device.
        execute {
            val copyAttributes = CopyAttributes.CopyBuilder().build(attributesCaps)
            val copyletAttributes = CopyletAttributes.Builder()
                .setShowSettingsUi(showSettingsUi)
                .build()
            
            CopyletClient.sendCopyRequest(context, copyAttributes, copyletAttributes)
            // This runs only after sendCopyRequest returns, so if the send throws, COPY is never
            // reported as launched.
            printerTaskCallback.onTaskLaunched(PrinterHandler.TaskType.COPY)
        }
    }
    
}
