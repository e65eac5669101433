// Stand-in for the HP JetAdvantage Link SDK (not served; its internals are called unqualified in
// package unnamed): ScanIntent, only the members the app calls (JobletHelper), written from those
// calls: the scan-to request intent and its parameters.
package unnamed;

import android.content.Intent;

import com.hp.jetadvantage.link.api.scanner.ScanAttributes;
import com.hp.jetadvantage.link.api.scanner.ScanletAttributes;

import java.io.Serializable;

public class ScanIntent extends Intent {

    public ScanIntent() {
        super("com.hp.jetadvantage.link.intent.action.SCANTO");
    }

    public void setParams(ScanParams params) {
        putExtra("params", params);
    }

    /**
     * @return the parameters the intent carries, or null
     */
    public static ScanParams fromIntent(Intent intent) {
        return (ScanParams) intent.getSerializableExtra("params");
    }

    public static class ScanParams implements Serializable {

        private final String source;
        private final ScanletAttributes credentials;
        private final String destination;
        private final String format;
        private final ScanAttributes.ColorMode colorMode;
        private final int resolution;
        private final String username;
        private final String password;
        private final boolean duplex;

        public ScanParams(String source, ScanletAttributes credentials, String destination, String format,
                ScanAttributes.ColorMode colorMode, int resolution, String username, String password, boolean duplex) {
            this.source = source;
            this.credentials = credentials;
            this.destination = destination;
            this.format = format;
            this.colorMode = colorMode;
            this.resolution = resolution;
            this.username = username;
            this.password = password;
            this.duplex = duplex;
        }

        public String getSource() {
            return source;
        }

        /**
         * @return the scanlet attributes that say whether credentials may be asked for, or null
         */
        public ScanletAttributes getCredentials() {
            return credentials;
        }

        public String getDestination() {
            return destination;
        }

        public String getFormat() {
            return format;
        }

        public ScanAttributes.ColorMode getColorMode() {
            return colorMode;
        }

        public int getResolution() {
            return resolution;
        }

        public boolean getDuplex() {
            return duplex;
        }
    }
}
