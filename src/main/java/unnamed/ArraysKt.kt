package unnamed

import java.util.Arrays
import java.util.Comparator

/**
 * Returns a [List] that wraps the original array.
 */
fun <T> Array<T>.asList(): List<T> {
    return ArraysUtilJVM.asList(this)
}

/**
 * Sorts the array in-place according to the given [comparator].
 */
fun <T> Array<T>.sortWith(comparator: Comparator<in T>) {
    // Arrays of size 0 or 1 are already sorted, so the comparator is never called.
    if (size > 1) Arrays.sort(this, comparator)
}
