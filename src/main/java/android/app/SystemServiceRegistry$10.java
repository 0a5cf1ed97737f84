/*
 * Builds a ClipboardManager from a context's outer context and its main thread's handler, as a
 * cached service fetcher whose entry points run through Robolectric's InvokeDynamicSupport.
 * Construction fills __robo_data__ via invokeInit and then runs the empty private constructor body
 * through invokeConstructor. createService forwards to invokeCreateService, which reaches the
 * private method that does the building. Each invoke method bootstraps its call site once with a
 * name, a site type and a direct handle to the private method, then calls the site's target. All
 * sites, handles and linkage failures are shared through the seven lazily filled Linkage cells.
 */
package android.app;

import android.content.ClipboardManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(value = "This class is final. Consider either:\n"
+      "1. Using the real class.\n"
+      "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
+      "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$10 extends SystemServiceRegistry.CachedServiceFetcher<android.content.ClipboardManager> implements ShadowedObject {
    /**
     * Stores the result of the initializing call site for this instance, returned as is by
     * $$robo$getData. transient excludes it from Java serialization.
     */
    public transient Object __robo_data__;

        /**
         * Holds no logic itself: it calls whatever target the bootstrap placed behind call site 3.
         */
        @Override public ClipboardManager createService(ContextImpl ctx) {
            return invokeCreateService(this, ctx);
        }
        
    private void $$robo$$android_app_SystemServiceRegistry_10$__constructor__() {
        
    }
    /**
     * Each call to this method builds a new ClipboardManager. ctx.mMainThread must be non-null or
     * it throws NullPointerException. Being private and final, findSpecial in createServiceHandle
     * binds to it directly.
     */
    private final ClipboardManager $$robo$$android_app_SystemServiceRegistry_10$createService(ContextImpl ctx) {
        return new android.content.ClipboardManager(ctx.getOuterContext(),ctx.mMainThread.getHandler());
    }
    private void __constructor__() {
        $$robo$$android_app_SystemServiceRegistry_10$__constructor__();
    }
    /**
     * $$robo$init runs first, so __robo_data__ is set before the constructor call site is invoked.
     */
    SystemServiceRegistry$10() {
        $$robo$init();
        invokeConstructor(this);
    }
        @Override
        protected void $$robo$init() {
            // Only a null field triggers invokeInit, so repeat calls keep the first non-null
            // value. A null result leaves the field null and is re-fetched on the next call.
            if(__robo_data__==null)
        __robo_data__ = invokeInit(this);
        }
        @Override
        public Object $$robo$getData() {
            return __robo_data__;
        }
    /**
     * Cell 0 caches the constructor site, bootstrapped with the name __constructor__, the type
     * (SystemServiceRegistry$10)void, the handle from constructorHandle and a trailing 0. A
     * LinkageError is cached in its place and rethrown on every later call.
     */
    private static void invokeConstructor(SystemServiceRegistry$10 receiver) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact demands the exact site shape: a receiver typed SystemServiceRegistry$10 and
        // no used result.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        }
        catch (Throwable throwable) {
            // pass throws by itself. The throw only ends the method, and target exceptions leave
            // unchanged, checked ones included.
            throw Linkage.pass(throwable);
        }
    }
    /**
     * Finds InvokeDynamicSupport.bootstrap once into cell 1. Failures become a cached LinkageError
     * via Linkage.failure, so the last line throws it now and on later calls.
     */
    private static MethodHandle bootstrapHandle() {
        if (Linkage.cells.get(1) == null) {
            try {
                Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)Linkage.cells.get(1).get();
    }
    private static MethodType bootstrapType() {
        // Parameters follow the order callers pass to Linkage.site: lookup, name, site type,
        // target handle, int.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }
    private static MethodType constructorType() {
        return MethodType.methodType(void.class, SystemServiceRegistry$10.class);
    }
    /**
     * Cell 2 holds a findSpecial handle to the private constructor body. Its type ()void plus the
     * receiver gives (SystemServiceRegistry$10)void, the type the constructor site must report.
     */
    private static MethodHandle constructorHandle() {
        if (Linkage.cells.get(2) == null) {
            try {
                Linkage.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$10.class, "$$robo$$android_app_SystemServiceRegistry_10$__constructor__", noArgsVoidType(), SystemServiceRegistry$10.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)Linkage.cells.get(2).get();
    }
    private static MethodType noArgsVoidType() {
        return MethodType.methodType(void.class);
    }
    /**
     * Mirrors invokeConstructor with cells 3 and 4. The site type is (SystemServiceRegistry$10,
     * ContextImpl)ClipboardManager, and the cast on the result keeps invokeExact matching it.
     */
    private static ClipboardManager invokeCreateService(SystemServiceRegistry$10 receiver, ContextImpl ctx) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (ClipboardManager) ((CallSite) linked.get()).getTarget().invokeExact(receiver, ctx);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodType createServiceSiteType() {
        return MethodType.methodType(ClipboardManager.class, SystemServiceRegistry$10.class, ContextImpl.class);
    }
    private static MethodHandle createServiceHandle() {
        if (Linkage.cells.get(4) == null) {
            try {
                Linkage.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$10.class, "$$robo$$android_app_SystemServiceRegistry_10$createService", createServiceType(), SystemServiceRegistry$10.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)Linkage.cells.get(4).get();
    }
    /**
     * Omits the receiver, which findSpecial prepends to give createServiceSiteType.
     */
    private static MethodType createServiceType() {
        return MethodType.methodType(ClipboardManager.class, ContextImpl.class);
    }
    // Lazily linked call sites and method handles, cached per index together with any linkage error.
    private static final class Linkage {
        /**
         * Slot use: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 createService
         * site, 4 createService handle, 5 init site, 6 bootstrapInit handle.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        
        /**
         * Only the first Linkage stored into an empty slot survives, and rereading the slot makes
         * every racing thread use that one value or error.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
            return Linkage.cells.get(index);
        }
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * A cached error is rethrown on each call, so linking is never retried.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }
        /**
         * Callers put lookup, name and type first, so arguments[2] is the expected site type. A
         * bootstrap result that is not a CallSite, or whose target type differs, becomes a
         * BootstrapMethodError. Errors are rethrown as they are, so the caller can cache a
         * LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object value = bootstrap.invokeWithArguments(arguments);
                if (value instanceof CallSite == false) throw new ClassCastException();
                if (((CallSite)value).getTarget().type().equals(arguments[2]) == false) throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Rejects a bootstrap without a leading Lookup or with fewer than two parameters.
         * Otherwise it calls the bootstrap and casts the result to the class in arguments[2]
         * through an identity handle; failures are wrapped as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * For example, an IllegalAccessException without a cause becomes an IllegalAccessError
         * carrying its message and caused by it. A NoSuchFieldException maps to NoSuchFieldError,
         * and unmatched types give IncompatibleClassChangeError. A LinkageError cause is returned
         * directly.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }
        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
    /**
     * Cell 6 caches InvokeDynamicSupport.bootstrapInit, whose three-parameter type fits the
     * lookup, name and type that invokeInit passes.
     */
    private static MethodHandle bootstrapInitHandle() {
        if (Linkage.cells.get(6) == null) {
            try {
                Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)Linkage.cells.get(6).get();
    }
    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    /**
     * Links cell 5 under the name initializing with type (SystemServiceRegistry$10)Object. The
     * (Object) cast makes invokeExact's return type match that site type.
     */
    private static Object invokeInit(SystemServiceRegistry$10 receiver) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodType initType() {
        return MethodType.methodType(Object.class, SystemServiceRegistry$10.class);
    }
}
