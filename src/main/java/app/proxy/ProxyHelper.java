package app.proxy;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

/**
 * Utility class for creating dynamic proxies.
 */
public abstract class ProxyHelper {

    /**
     * Forwards every proxy call to target, re-resolving the method against the target's own class
     * loader.
     */
    private static class DelegatingHandler implements InvocationHandler {

        private final Object target;

        public DelegatingHandler(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy,
                             Method method,
                             Object[] args) throws Throwable {
            // The target's loader, not the proxy's, decides which copy of the declaring class is
            // used, so an interface loaded by two loaders still matches the target.
            final ClassLoader loader = target.getClass().getClassLoader();
            try {
                Method resolved = resolveMethod(method, loader);
                return resolved.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Unwraps so callers see the target's own exception rather than the reflection
                // wrapper.
                throw e.getTargetException();

            } catch (final ReflectiveOperationException e) {
                // Other reflective failures become unchecked, since the proxied interface cannot
                // declare them.
                throw new RuntimeException("Reflection failed for method " + method, e);
            }
        }
    }

    /**
     * Creates a new proxy instance that implements the given interface.
     *
     * @param interfaceType the interface to implement
     * @param handler the invocation handler
     * @param <T> the interface type
     * @return the proxy instance, or null if no handler is given
     */
    public static <T> T newProxy(Class<T> interfaceType,
                                 InvocationHandler handler) {
        // A missing handler yields null rather than an exception; callers must check.
        if (handler == null) {
            return null;
        }
        // The interface must be visible from ProxyHelper's loader or newProxyInstance throws
        // IllegalArgumentException.
        return interfaceType.cast(Proxy.newProxyInstance(
                ProxyHelper.class.getClassLoader(),
                new Class<?>[]{interfaceType},
                handler));
    }

    public static boolean containsWithDebugSuffix(Collection collection, String tag) {
        // && binds tighter than ||, so the ":dev" variant, e.g. "beta:dev" for tag "beta", counts
        // only on eng or userdebug devices.
        return collection.contains(tag) ||
                isDebuggable() && collection.contains(tag + ":dev");
    }

    /**
     * Creates a handler that delegates all calls to the given target.
     *
     * @param delegate the delegate target
     * @return the handler, or null if no delegate is given
     */
    public static InvocationHandler createHandler(Object delegate) {
        if (delegate == null) {
            return null;
        }
        return new DelegatingHandler(delegate);
    }

    /**
     * Resolves the given method using the given class loader.
     *
     * @param method the method to resolve
     * @param classLoader the class loader to use
     * @return the resolved method
     * @throws ClassNotFoundException if the declaring class cannot be loaded
     * @throws NoSuchMethodException if the loaded class does not declare the method
     */
    public static Method resolveMethod(Method method,
                                       ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        // Runs the class's static initializers if not yet run. Only methods declared on that exact
        // class are found, not inherited ones.
        final Class<?> inClass =
                Class.forName(method.getDeclaringClass().getName(), true, classLoader);
        final Class<?>[] paramTypes = method.getParameterTypes();

        return inClass.getDeclaredMethod(method.getName(), paramTypes);
    }


    /**
     * Reads the OS build type, not this app's debuggable flag.
     */
    private static boolean isDebuggable() {
        String type = Build.TYPE;
        return "eng".equals(type) || "userdebug".equals(type);
    }

}
