// Stand-in for the HP JetAdvantage Link SDK (not served; its internals are called unqualified in
// package unnamed): BasePrintState, the base of PrintJobState, which adds
// nothing and is used by no one.
package unnamed;

public abstract class BasePrintState {
}
