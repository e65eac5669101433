package unnamed

import com.google.android.gms.vision.barcode.Barcode

/**
 * Map of barcodes and the views that are associated
 * with the barcodes.
 */
internal class BarcodeViewMap : HashMap<Barcode, BarcodeOverlayView>() {

    /**
     * Checks if the map has a barcode with the raw value of the passed barcode.
     *
     * @param barcode barcode
     * @return true if it has the value, false otherwise
     */
    fun hasBarcodeValue(barcode: Barcode): Boolean {
        // Matches on rawValue, not on the key itself; two barcodes whose raw values are both null
        // also match.
        var isBarcodePresent = false
        for (b in keys) {
            if (b.rawValue == barcode.rawValue) {
                isBarcodePresent = true
                break
            }
        }
        return isBarcodePresent
    }

    /**
     * The view of the barcode with the same raw value, or null.
     */
    fun getView(barcode: Barcode) = entries.firstOrNull { it.key.rawValue == barcode.rawValue }?.value

    /**
     * Removes the barcodes from the map
     *
     * @param barcodes barcodes
     */
    fun removeBarcodes(barcodes: List<Barcode>) {
        // Removes by map key equality, not by rawValue; barcodes not in the map are ignored.
        barcodes
            .forEach {
                remove(it)
            }
    }
}
