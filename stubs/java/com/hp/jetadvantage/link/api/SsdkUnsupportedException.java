// Stand-in for the HP JetAdvantage Link SDK (com.hp.jetadvantage.link.api), which is not served:
// SsdkUnsupportedException, only the members the app calls (PrinterInitHandler), written from
// those calls.
package com.hp.jetadvantage.link.api;

public class SsdkUnsupportedException extends Exception {

    /**
     * @param type the kind of missing support; the app reads only the message
     */
    public SsdkUnsupportedException(String message, int type) {
        super(message + " (" + type + ")");
    }
}
