package unnamed

/**
 * Creates an instance of the [Result2.Failure] class for the given [exception].
 */
fun createFailure(exception: Throwable): Any =
    Result2.Failure(exception)

/**
 * Throws the exception if the value is a [Result2.Failure].
 */
fun throwOnFailure(value: Any?) {
    // Any other value, including null, counts as success, and the call returns normally.
    if (value is Result2.Failure) throw value.exception
}
