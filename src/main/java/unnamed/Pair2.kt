package unnamed

import java.io.Serializable

/**
 * Represents a generic pair of two values.
 *
 * There is no meaning attached to values in this class, it can be used for any purpose.
 * Pair exhibits value semantics, i.e. two pairs are equal if both components are equal.
 */
class Pair2<out A, out B>(public val first: A, public val second: B) : Serializable {
    /**
     * Returns string representation of the [Pair2] including its [first] and [second] values.
     */
    override fun toString(): String = "($first, $second)"
    
    
    /**
     * Components are compared with ==, so null components are equal only to null.
     */
    override fun equals(other: Any?): Boolean {
        return this === other ||
                other is Pair2<*, *> && first == other.first && second == other.second
    }
    
    override fun hashCode(): Int {
        // A null component hashes as 0, e.g. Pair2(null, 5) gives 0 * 31 + 5 = 5.
        return first.hashCode() * 31 + second.hashCode()
    }
    
}
