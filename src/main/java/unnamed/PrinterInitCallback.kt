package unnamed

/**
 * Callback interface for telling the UI whether the Printer SDK is initialized.
 *
 */
interface PrinterInitCallback {
    
    /**
     * This method is called with the printer capabilities
     * collected during the initialization.
     *
     * @param capsSet [CapsSet] field.
     */
    fun onInitialized(capsSet: CapsSet)
    
    /**
     * This method is called if the printer SDK is not supported.
     */
    fun onUnsupported()
    
}
