// Stand-in for the HP JetAdvantage Link SDK (not served; its internals are called unqualified in
// package unnamed): ValueRange, a range of numbers a device accepts (CopyCapabilities, PrintCaps).
package unnamed;

public class ValueRange {

    private final int min;
    private final int max;

    public ValueRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    @Override
    public String toString() {
        return min + ".." + max;
    }
}
