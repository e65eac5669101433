// Stand-in for the HP JetAdvantage Link SDK (not served; its internals are called unqualified in
// package unnamed): ValueOptions, the numbers a device offers for a setting (CopyCapabilities, ScanCaps).
package unnamed;

import java.util.List;

public class ValueOptions {

    private final List<Integer> values;

    public ValueOptions(List<Integer> values) {
        this.values = values;
    }

    /**
     * @return the values, the device's default first
     */
    public List<Integer> getValues() {
        return values;
    }
}
