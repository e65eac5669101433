package unnamed

/**
 * Converts this value to a [Pair2] where the first component is this value
 * and the second one is the [that] value.
 */
inline infix fun <A, B> A.to(that: B): Pair2<A, B> = Pair2(this, that)
