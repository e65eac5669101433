package unnamed

import java.io.Serializable

/**
 * A discriminated union that encapsulates successful outcome with a value of type [T]
 * or a failure with an arbitrary [Throwable] exception.
 *
 * @param T type of the result.
 * @property value The result value or an instance of [Failure].
 */
inline class Result2<out T : Any?>(private val value: Any?) : Serializable {
    
    /**
     * Returns `true` if this instance represents successful outcome.
     * In this case [isFailure] returns `false`.
     */
    val isSuccess: Boolean get() = value !is Failure
    
    /**
     * Returns `true` if this instance represents failed outcome.
     * In this case [isSuccess] returns `false`.
     */
    val isFailure: Boolean get() = value is Failure
    
    // value & exception retrieval
    
    /**
     * Returns the encapsulated [Throwable] exception if this instance represents [failure][isFailure] or `null`
     * if it is [success][isSuccess].
     */
    fun exceptionOrNull(): Throwable? =
        when (value) {
            is Failure -> value.exception
            else -> null
        }
    
    /**
     * Returns a string `Success(v)` if this instance represents [success][isSuccess]
     * where `v` is a string representation of the value or a string `Failure(x)` if
     * it is [failure][isFailure] where `x` is a string representation of the exception.
     */
    override fun toString(): String = when (value) {
        is Failure -> value.toString() // "Failure($exception)"
        else -> "Success($value)"
    }
    
    companion object
    
    /**
     * Holds the exception of a failed outcome.
     */
    class Failure(
        @JvmField val exception: Throwable
    ) : Serializable {
        /**
         * Any stored value that is not a Failure counts as success, including null. Throwable does
         * not override equals, so unless a subclass does, equal failures share the same exception
         * instance.
         */
        override fun equals(other: Any?): Boolean =
            other is Failure && exception == other.exception
        
        /**
         * The hash follows the exception, so it stays consistent with equals.
         */
        override fun hashCode(): Int =
            exception.hashCode()
        
        /**
         * This is the text Result2.toString shows for a failed outcome.
         */
        override fun toString(): String =
            "Failure($exception)"
    }
    
}
