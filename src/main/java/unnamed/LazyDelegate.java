package unnamed;

import java.io.Serializable;

public abstract class LazyDelegate implements Invocable, Serializable {
    private transient Invocable delegate;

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

    public Invocable getDelegate() {
        Invocable delegateLocal = delegate;
        if (delegateLocal == null) {
            delegateLocal = createDelegate();
            delegate = delegateLocal;
        }
        return delegateLocal;
    }

    protected Invocable resolveDelegate() {
        final Invocable resolvedDelegate = getDelegate();
        if (resolvedDelegate == this) throw new CircularDelegationException();
        return resolvedDelegate;
    }

    @Override
    public Object invoke(final Object... args) {
        return resolveDelegate().invoke(args);
    }

    protected abstract Invocable createDelegate();

    /**
     * Marker used as the default value.
     */
    static class Sentinel implements Serializable {

        private static final Sentinel INSTANCE = new Sentinel();

        private Sentinel() {
        }

    }
}
