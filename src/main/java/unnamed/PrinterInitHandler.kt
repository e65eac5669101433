package unnamed

import android.content.Context
import com.hp.jetadvantage.link.api.Result
import com.hp.jetadvantage.link.api.SsdkUnsupportedException

/**
 * A class that is initializing the printers and returns the result in a [PrinterInitCallback].
 *
 */
class PrinterInitHandler(private val context: Context) {
    
    companion object {
        
        private val LOG: AsyncLogger = LoggerConfig.getLogger(PrinterInitHandler::class.java)
        
    }
    
    /**
     * Initializes the printers and processes the printers capabilities.
     *
     * @param callback printer initialization callback.
     */
    fun initialize(callback: PrinterInitCallback) {
        
        try {
            LOG.debug("Printer Service initialization has started.")
            // If this throws SsdkUnsupportedException, no capability is queried and the caller
            // only receives onUnsupported.
            SdkManager.getInstance().initialize(context)
            val builder = CapsSet.Builder()
            // One Result instance is passed to all three capability queries and is never read
            // here.
            val result = Result()
            
            if (JobletHelper.isAvailable(context)) {
                // Getting the capabilities of the printer
                
                // Check if Printing is supported
                if (PrintService.isAvailable(context)) {
                    // A missing service is only logged. Its caps stay null in the built CapsSet,
                    // so callers must null-check each field.
                    builder.setPrintCaps(PrintService.getCapabilities(context, result))
                } else {
                    LOG.error("Printing is not supported!")
                }
                
                // Check if Scanning is supported
                if (ScanService.isAvailable(context)) {
                    builder.setScanCaps(ScanService.getCapabilities(context, result))
                } else {
                    LOG.error("Scanning is not supported!")
                }
                
                // Check if Copying is supported
                if (CopyletClient.isCopyletSupported(context)) {
                    builder.setCopyCaps(CopyletClient.getCapabilities(context, result))
                } else {
                    LOG.error("Copy is not supported!")
                }
                
                // Check if Device Info is supported
                if (!DeviceService.isAvailable(context)) {
                    LOG.error("Device Service is not supported")
                }
                
            } else {
                LOG.error("JobService is not supported!")
                // Without JobletHelper nothing is usable, so this jumps to the catch below and the
                // caller gets onUnsupported instead of a partial CapsSet.
                throw SsdkUnsupportedException("JobService is not supported!", 2)
            }
            
            // Set the Results
            callback.onInitialized(builder.build())
        } catch (ignore: SsdkUnsupportedException) {
            // Only SsdkUnsupportedException is caught. Any other exception propagates, and neither
            // callback is called.
            LOG.error("SDK not supported")
            callback.onUnsupported()
        }
    }
    
}
