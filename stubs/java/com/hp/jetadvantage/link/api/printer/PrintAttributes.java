// Stand-in for the HP JetAdvantage Link SDK (com.hp.jetadvantage.link.api.printer), which is not
// served: PrintAttributes, only the members the app calls (PrintHandler), written from those calls.
package com.hp.jetadvantage.link.api.printer;

import android.net.Uri;

import unnamed.PrintCaps;

/**
 * What to print and how: the document and the settings chosen from the printer's capabilities.
 */
public class PrintAttributes {

    public enum ColorMode {
        COLOR,
        MONO
    }

    public enum Duplex {
        NONE,
        LONG_EDGE,
        SHORT_EDGE
    }

    public final Uri uri;
    public final ColorMode colorMode;
    public final Duplex duplex;
    public final int copies;

    private PrintAttributes(Uri uri, ColorMode colorMode, Duplex duplex, int copies) {
        this.uri = uri;
        this.colorMode = colorMode;
        this.duplex = duplex;
        this.copies = copies;
    }

    /**
     * Starts the attributes for printing the document at uri.
     */
    public static Builder c(Uri uri) {
        return new Builder(uri);
    }

    public static class Builder {

        private final Uri uri;

        Builder(Uri uri) {
            this.uri = uri;
        }

        /**
         * Builds the attributes with the printer's defaults: the first colour mode and duplex mode
         * it offers and its fewest copies.
         */
        public PrintAttributes b(PrintCaps caps) {
            return new PrintAttributes(uri, caps.getColorModes().get(0), caps.getDuplexModes().get(0),
                    caps.getCopiesRange().getMin());
        }
    }

    @Override
    public String toString() {
        return "PrintAttributes{uri=" + uri + ", colorMode=" + colorMode + ", duplex=" + duplex
                + ", copies=" + copies + "}";
    }
}
