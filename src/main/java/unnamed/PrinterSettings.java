/*
 * Final subclass of BaseSettings that adds no members of its own.
 */
package unnamed;

public final class PrinterSettings extends BaseSettings {
}
