package unnamed

/**
 * Adds [exception] to the suppressed exceptions of this throwable.
 */
fun Throwable.addSuppressed(exception: Throwable) =
    (this as java.lang.Throwable).addSuppressed(exception)
