package unnamed

/**
 * Class for storing the Scanning, Printing and Copying capabilities in one class.
 *
 */
open class CapsSet(
    
    open val scanCaps: ScanCaps?,
    open val printCaps: PrintCaps?,
    open val copyCaps: CopyCapabilities?
    
) {
    
    /**
     * Because Builder is a data class, builders with the same caps are equal. Each build() call
     * makes a new CapsSet from the current fields.
     */
    data class Builder(
        private var scanCaps: ScanCaps? = null,
        private var printCaps: PrintCaps? = null,
        private var copyCaps: CopyCapabilities? = null
    ) {
        
        /**
         * Inserts the scanning capabilities into the [CapsSet] class.
         *
         * @param scanCaps scanning capabilities [ScanCaps] result.
         */
        fun setScanCaps(scanCaps: ScanCaps?) = apply {
            // Passing null clears a value set earlier. Each setter returns this builder for
            // chaining.
            this.scanCaps = scanCaps
        }
        
        /**
         * Inserts the printing capabilities into the [CapsSet] class.
         *
         * @param printCaps printing capabilities [PrintCaps] result.
         */
        fun setPrintCaps(printCaps: PrintCaps?) = apply {
            this.printCaps = printCaps
        }
        
        /**
         * Inserts the copy capabilities into the [CapsSet] class.
         *
         * @param copyCaps copying capabilities [CopyCapabilities] result.
         */
        fun setCopyCaps(copyCaps: CopyCapabilities?) = apply {
            this.copyCaps = copyCaps
        }
        
        /**
         * Creates a [CapsSet] instance.
         */
        fun build() = CapsSet(scanCaps, printCaps, copyCaps)
        
    }
    
}
