/*
 * Computes a value once, on first read, through double-checked locking: a volatile check returns
 * the cached value without locking, and otherwise the lock is taken, the check repeated, and the
 * initializer run once and then dropped.
 */
package unnamed

import java.io.Serializable

/**
 * The Synchronized [Lazy].
 * It implements both [Serializable] and [Lazy] interfaces.
 *
 */
internal class SynchronizedLazyImpl<out T>(initializer: () -> T, lock: Any? = null) : Lazy<T>, Serializable {
    
    private var initializer: (() -> T)? = initializer
    
    @Volatile
    private var cachedValue: Any? = UninitializedValue
    
    private val lock = lock ?: this
    
    override val value: T
        get() {
            val _v1 = cachedValue
            if (_v1 !== UninitializedValue) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }
            
            // Checking again inside the lock stops a thread that waited here from running the
            // initializer a second time.
            return synchronized(lock) {
                val _v2 = cachedValue
                if (_v2 !== UninitializedValue) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    val typedValue = initializer!!()
                    cachedValue = typedValue
                    // Clearing the initializer releases whatever it captured, since it is never
                    // called again once a value is cached.
                    initializer = null
                    typedValue
                }
            }
        }
    
    override fun isInitialized(): Boolean = cachedValue !== UninitializedValue
    
    override fun toString(): String =
        if (isInitialized()) value.toString() else "Lazy value not initialized yet."
    
}

/** Marks a lazy value whose initializer has not run yet. */
internal object UninitializedValue
