package unnamed

/**
 * The type with only one value: the Unit object. This type corresponds to the `void` type in Java.
 */
public object Unit {
    /**
     * This returns the standard library's text, so the output matches kotlin.Unit.
     */
    override fun toString() = "kotlin.Unit"
}
