package unnamed

import java.util.Collections

/**
 * Returns an immutable list containing only the [element] itself as an element.
 * The resulting collection is serializable as long as the [element] is serializable.
 */
fun <T> singletonListOf(element: T): List<T> = Collections.singletonList(element)
