/*
 * Two boolean switches, set to true and false by parsing strings.
 */
package unnamed;

public final class Flags {

    public static final boolean FLAG_ON = Boolean.parseBoolean("true");
    public static final boolean FLAG_OFF = Boolean.parseBoolean("false");
}
