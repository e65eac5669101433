package unnamed

import android.content.Context
import com.hp.jetadvantage.link.api.scanner.ScanAttributes
import com.hp.jetadvantage.link.api.scanner.ScanletAttributes
import info.velnonor.module.hp.handler.PrinterHandler

/**
 * The class that is responsible for making scanning requests through the HP Printer Module.
 *
 */
class ScanHandler(
    
    private val context: Context,
    private val attributesCaps: ScanCaps,
    private val printerTaskCallback: PrinterTaskCallback
    
) : PrinterHandler {
    
    /**
     * Requests a scan through [PrinterHandler.execute] and tells the callback
     * that the scan task was launched.
     * @param showSettingsUi a flag that is used for showing the scanning settings.
     */
    fun startScan(showSettingsUi: Boolean) {
        execute {
            // The scan attributes are built from the ScanCaps given at construction.
            val scanAttributes = ScanAttributes.MeBuilder().build(attributesCaps)
            val scanletAttributes = ScanletAttributes.Builder()
                .setShowSettingsUi(showSettingsUi)
                .build()
            
            ScanService.sendScanRequest(context, scanAttributes, scanletAttributes)
            // This runs only after sendScanRequest returns, so if the send throws, SCAN is never
            // reported as launched.
            printerTaskCallback.onTaskLaunched(PrinterHandler.TaskType.SCAN)
        }
    }
    
}
