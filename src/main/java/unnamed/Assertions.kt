package unnamed

/**
 * Holds whether assertions (the assert statements) in the Kotlin code
 * should throw [AssertionError] if their condition is violated.
 */
object Assertions {
    /**
     * True if assert statements in Kotlin sources should throw [AssertionError]s if their condition is not satisfied.
     */
    @JvmField
    val ENABLED: Boolean = false
}
