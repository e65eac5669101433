// Stand-in for the HP JetAdvantage Link SDK (com.hp.jetadvantage.link.api.copier), which is not
// served: CopyAttributes, only the members the app calls (CopyHandler, CopyletClient,
// CopyCapabilities), written from those calls. Option types the app only names have no values.
package com.hp.jetadvantage.link.api.copier;

import unnamed.CopyCapabilities;

/**
 * How to copy: the settings chosen from the copier's capabilities.
 */
public class CopyAttributes {

    public enum ColorMode {
        COLOR,
        MONO
    }

    public enum Duplex {
        NONE,
        LONG_EDGE,
        SHORT_EDGE
    }

    public enum ScanSize {
        A4,
        LETTER
    }

    public enum CollateMode {}
    public enum CopyPreview {}
    public enum NumberUpMode {}
    public enum NumberUpDirection {}
    public enum Orientation {}
    public enum ScaleMode {}
    public enum ScanSource {}
    public enum TextGraphicsOptimization {}
    public enum BackgroundCleanup {}
    public enum ContrastAdjustment {}
    public enum DarknessAdjustment {}
    public enum JobExecutionMode {}
    public enum SharpnessAdjustment {}
    public enum JobAssemblyMode {}
    public enum PaperSize {}
    public enum PaperType {}
    public enum PaperSource {}

    public final ColorMode colorMode;
    public final Duplex duplex;
    public final ScanSize scanSize;

    private CopyAttributes(ColorMode colorMode, Duplex duplex, ScanSize scanSize) {
        this.colorMode = colorMode;
        this.duplex = duplex;
        this.scanSize = scanSize;
    }

    public static class CopyBuilder {

        /**
         * Builds the attributes with the copier's defaults: the first colour mode, duplex mode and
         * scan size it offers.
         */
        public CopyAttributes build(CopyCapabilities caps) {
            return new CopyAttributes(caps.getColorModes().get(0), caps.getDuplexTypes().get(0),
                    caps.getScanSizes().get(0));
        }
    }

    @Override
    public String toString() {
        return "CopyAttributes{colorMode=" + colorMode + ", duplex=" + duplex + ", scanSize=" + scanSize + "}";
    }
}
