// Stand-in for the HP JetAdvantage Link SDK (com.hp.jetadvantage.link.api.job), which is not
// served: PrintJobData, only the members the app calls (HpJobObserver), written from those calls.
package com.hp.jetadvantage.link.api.job;

public class PrintJobData extends JobData {

    private final int sheetsPrinted;

    public PrintJobData(int sheetsPrinted) {
        this.sheetsPrinted = sheetsPrinted;
    }

    public int getSheetsPrinted() {
        return sheetsPrinted;
    }
}
