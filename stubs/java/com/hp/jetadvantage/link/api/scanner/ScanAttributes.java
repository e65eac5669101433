// Stand-in for the HP JetAdvantage Link SDK (com.hp.jetadvantage.link.api.scanner), which is not
// served: ScanAttributes, only the members the app calls (ScanHandler, JobletHelper), written from
// those calls.
package com.hp.jetadvantage.link.api.scanner;

import unnamed.ScanCaps;

/**
 * How to scan: the settings chosen from the scanner's capabilities.
 */
public class ScanAttributes {

    public enum ColorMode {
        COLOR,
        GRAYSCALE,
        MONO
    }

    public final ColorMode colorMode;
    public final int resolution;

    private ScanAttributes(ColorMode colorMode, int resolution) {
        this.colorMode = colorMode;
        this.resolution = resolution;
    }

    public static class MeBuilder {

        /**
         * Builds the attributes with the scanner's defaults: the first colour mode and resolution it
         * offers.
         */
        public ScanAttributes build(ScanCaps caps) {
            return new ScanAttributes(caps.getColorModes().get(0), caps.getResolutions().getValues().get(0));
        }
    }

    @Override
    public String toString() {
        return "ScanAttributes{colorMode=" + colorMode + ", resolution=" + resolution + "}";
    }
}
