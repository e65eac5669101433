// Stand-in for the HP JetAdvantage Link SDK (com.hp.jetadvantage.link.api.job), which is not
// served: ScanJobData, only the members the app calls (HpJobObserver), written from those calls.
package com.hp.jetadvantage.link.api.job;

public class ScanJobData extends JobData {

    private final int imagesScanned;

    public ScanJobData(int imagesScanned) {
        this.imagesScanned = imagesScanned;
    }

    public int getImagesScanned() {
        return imagesScanned;
    }
}
