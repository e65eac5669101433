package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * Wraps an array in a List without copying it (ArraysKt.asList).
 */
class ArraysUtilJVM {
    static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
