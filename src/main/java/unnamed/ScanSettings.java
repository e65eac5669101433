/*
 * Final subclass of BaseScanState that adds no members of its own.
 */
package unnamed;

public final class ScanSettings extends BaseScanState {
}
