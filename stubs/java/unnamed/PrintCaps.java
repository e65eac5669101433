// Stand-in for the HP JetAdvantage Link SDK (not served; its internals are called unqualified in
// package unnamed): PrintCaps, the printer's capabilities, with the members PrintAttributes reads.
package unnamed;

import com.hp.jetadvantage.link.api.printer.PrintAttributes;

import java.util.List;

public class PrintCaps {

    private final List<PrintAttributes.ColorMode> colorModes;
    private final List<PrintAttributes.Duplex> duplexModes;
    private final ValueRange copiesRange;

    public PrintCaps(List<PrintAttributes.ColorMode> colorModes, List<PrintAttributes.Duplex> duplexModes,
            ValueRange copiesRange) {
        this.colorModes = colorModes;
        this.duplexModes = duplexModes;
        this.copiesRange = copiesRange;
    }

    public List<PrintAttributes.ColorMode> getColorModes() {
        return colorModes;
    }

    public List<PrintAttributes.Duplex> getDuplexModes() {
        return duplexModes;
    }

    public ValueRange getCopiesRange() {
        return copiesRange;
    }
}
