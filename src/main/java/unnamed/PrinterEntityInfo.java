/*
 * Final subclass of BaseEntityInfo that adds no members of its own.
 */
package unnamed;

public final class PrinterEntityInfo extends BaseEntityInfo {
}
