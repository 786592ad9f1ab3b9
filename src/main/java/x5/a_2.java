/*
 * Wraps a javax.inject.Provider so that its delegate normally runs once and the result is reused.
 * get uses double-checked locking on the volatile field b, where the private sentinel c means not
 * yet created. After the delegate returns, b(...) checks whether a reentrant call already stored a
 * different value. The result is then stored and the delegate dropped.
 */
package x5;

/**
 * A provider that memoizes the result returned from a delegate provider and uses double-checked
 * locking so that the delegate's {@code get} method is invoked only once.
 */
public final class a_2 implements javax.inject.Provider
{

    /**
     * Returns a memoizing provider for the given delegate. If {@code delegate} already is one,
     * it is returned directly.
     */
    public static javax.inject.Provider a(javax.inject.Provider delegate)
    {
        dagger.internal.Preconditions.checkNotNull(delegate);
        // Wrapping an a_2 again would only add another lock, so it is returned as is.
        if (delegate instanceof a_2)
        {
            return delegate;
        }
        return new a_2(delegate);
    }

    /**
     * Throws if the provider was already initialized while its delegate was running and the
     * delegate returned a different result; otherwise returns {@code newValue}.
     */
    public static Object b(Object value, Object newValue)
    {
        // value differs from the sentinel only if the delegate re-entered get and stored a result;
        // a different new object then fails, the same object passes.
        boolean initialized = c != value;
        final Object instance = value;
        if (initialized)
            if (instance != newValue)
            {
                throw new java.lang.IllegalStateException(
                        "Scoped provider was invoked recursively returning different results: "
                                + instance
                                + " & "
                                + newValue
                                + ". "
                                + "This is likely due to a circular dependency.");
            }

        value = newValue;
        return value;
    }

    // ==============================================================================================

    private static final Object c = new Object();

    // Delegate, cleared once the instance has been created
    private volatile javax.inject.Provider a;
    // Memoized instance, or c while not yet created
    private volatile Object b = c;

    private a_2(javax.inject.Provider delegate)
    {
        a = delegate;
    }

    // ==============================================================================================

    @Override
    public Object get()
    {
        // The fast path reads b once without locking; the second read under the lock catches a
        // value another thread stored in between.
        Object result = b;
        if (result == c)
        {
            synchronized (this)
            {
                result = b;
                if (result == c)
                {
                    result = a.get();
                    Object currentInstance = b;

                    // The delegate may have re-entered this provider and already set the instance.
                    result = b(currentInstance, result);

                    // b is written before a is cleared, so any reader that sees b set never
                    // touches a.
                    b = result;

                    // The delegate is not needed any more.
                    a = null;
                }
            }

        }
        return result;
    }
}
