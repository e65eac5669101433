// Stand-in for the HP JetAdvantage Link SDK (not served; its internals are called unqualified in
// package unnamed): BaseEntityInfo, the base of PrinterEntityInfo, which adds
// nothing and is used by no one.
package unnamed;

public abstract class BaseEntityInfo {
}
