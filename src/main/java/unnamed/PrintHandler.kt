package unnamed

import android.content.Context
import android.net.Uri
import com.hp.jetadvantage.link.api.printer.PrintAttributes
import com.hp.jetadvantage.link.api.printer.PrintletAttributes
import info.velnonor.module.hp.handler.PrinterHandler

/**
 * The class which makes requests for image and file printing
 * through the HP Printer Module.
 *
 */
class PrintHandler(
    
    private val context: Context,
    private val attributesCaps: PrintCaps,
    private val printerTaskCallback: PrinterTaskCallback
    
) : PrinterHandler {
    
    companion object
    
    /**
     * Requests a print service from the HP SDK through [PrinterHandler.execute]
     * and tells the callback that the print task was launched.
     */
    fun startPrinting() {
        execute {
            val mUri: Uri = Uri.parse("") // EMPTY !!!!!!!!!
            
            val printAttributes = PrintAttributes.c(mUri)
                .b(attributesCaps)
            
            // The print settings UI is always shown here, while copy and scan let the caller
            // choose.
            val printletAttributes = PrintletAttributes.Builder()
                .setShowSettingsUi(true)
                .build()
            
            PrintService.sendPrintRequest(context, printAttributes, printletAttributes)
            // This is reported only after sendPrintRequest returns, so an exception from the send
            // skips the callback.
            printerTaskCallback.onTaskLaunched(PrinterHandler.TaskType.PRINT)
        }
    }
    
}
