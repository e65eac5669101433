/*
 * Part of the RootShell library stand-in (not served): the callback type RootSupport holds.
 * Nothing calls a member of it.
 */
package unnamed;

public interface ShellCallback {
}
