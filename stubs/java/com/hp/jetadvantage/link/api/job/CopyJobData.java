// Stand-in for the HP JetAdvantage Link SDK (com.hp.jetadvantage.link.api.job), which is not
// served: CopyJobData, only the members the app calls (HpJobObserver), written from those calls.
package com.hp.jetadvantage.link.api.job;

public class CopyJobData extends JobData {

    private final int imagesScanned;
    private final int sheetsPrinted;

    public CopyJobData(int imagesScanned, int sheetsPrinted) {
        this.imagesScanned = imagesScanned;
        this.sheetsPrinted = sheetsPrinted;
    }

    public int getImagesScanned() {
        return imagesScanned;
    }

    public int getSheetsPrinted() {
        return sheetsPrinted;
    }
}
