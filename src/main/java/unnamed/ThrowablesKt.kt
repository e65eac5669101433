package unnamed

/**
 * Adds [exception] to the suppressed exceptions of this throwable through [SuppressionStrategy].
 */
fun Throwable.addSuppressed(exception: Throwable) =
    SuppressionStrategy.implementation.addSuppressed(this, exception)
