/*
 * Final subclass of BasePrintState that adds no members of its own.
 */
package unnamed;

public final class PrintJobState extends BasePrintState {
}
