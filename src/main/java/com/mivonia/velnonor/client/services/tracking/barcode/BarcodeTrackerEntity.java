/*
 * Stores one barcode sighting for ObjectBox; setting the barcode also stamps the current time in
 * milliseconds.
 */
package com.mivonia.velnonor.client.services.tracking.barcode;

import io.objectbox.annotation.Entity;

@Entity
public class BarcodeTrackerEntity {
    public Long id;

    public String detectedBarcode;
    public long timestamp;

    public void setDetectedBarcode(String barcode) {
        this.detectedBarcode = barcode;
        this.timestamp = System.currentTimeMillis();
    }
}
