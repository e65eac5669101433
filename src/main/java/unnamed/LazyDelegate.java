/*
 * Lazily obtains a KCallable from the subclass's createDelegate, caches it, and forwards call to
 * it, while holding an optional value that defaults to a shared sentinel. The cache is transient,
 * so a deserialized instance recreates its delegate on first use.
 */
package unnamed;

import java.io.Serializable;

import kotlin.jvm.KotlinReflectionNotSupportedError;
import kotlin.reflect.KCallable;

public abstract class LazyDelegate implements KCallable, Serializable {
    /**
     * Null until getDelegate first runs, and again after deserialization.
     */
    private transient KCallable delegate;

    public static final Object NO_DELEGATE = Sentinel.INSTANCE;

    protected final Object value;

    public LazyDelegate() {
        this(NO_DELEGATE);
    }

    protected LazyDelegate(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Not synchronized, so two threads calling first at the same time may each run createDelegate;
     * the last assignment is the one kept.
     */
    public KCallable getDelegate() {
        KCallable delegateLocal = delegate;
        if (delegateLocal == null) {
            delegateLocal = createDelegate();
            delegate = delegateLocal;
        }
        return delegateLocal;
    }

    protected KCallable resolveDelegate() {
        final KCallable resolvedDelegate = getDelegate();
        // A subclass returning itself means no reflective delegate exists; raising here keeps call
        // from forwarding to itself endlessly.
        if (resolvedDelegate == this) throw new KotlinReflectionNotSupportedError();
        return resolvedDelegate;
    }

    @Override
    public Object call(final Object... args) {
        return resolveDelegate().call(args);
    }

    protected abstract KCallable createDelegate();

    /**
     * Marker used as the default value.
     */
    static class Sentinel implements Serializable {

        private static final Sentinel INSTANCE = new Sentinel();

        private Sentinel() {
        }

    }
}
