/*
 * Wraps an array as a fixed-size List view that reads and writes through to the array.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

class ArrayUtils {

    static <T> List<T> toList(T[] array) {
        return Arrays.asList(array);
    }

}
