// Stand-in for the HP JetAdvantage Link SDK (not served; its internals are called unqualified in
// package unnamed): ScanCaps, the scanner's capabilities, with the members ScanAttributes reads.
package unnamed;

import com.hp.jetadvantage.link.api.scanner.ScanAttributes;

import java.util.List;

public class ScanCaps {

    private final List<ScanAttributes.ColorMode> colorModes;
    private final ValueOptions resolutions;

    public ScanCaps(List<ScanAttributes.ColorMode> colorModes, ValueOptions resolutions) {
        this.colorModes = colorModes;
        this.resolutions = resolutions;
    }

    public List<ScanAttributes.ColorMode> getColorModes() {
        return colorModes;
    }

    public ValueOptions getResolutions() {
        return resolutions;
    }
}
