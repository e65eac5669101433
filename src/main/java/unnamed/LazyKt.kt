package unnamed

/**
 * Creates a new instance of the [SynchronizedLazyImpl] class
 * with an [initializer] and returns it.
 */
fun <T> lazy(initializer: () -> T): Lazy<T> = SynchronizedLazyImpl(initializer)
