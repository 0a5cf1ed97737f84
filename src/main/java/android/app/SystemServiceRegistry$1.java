/*
 * Supplies the accessibility manager for a context by calling AccessibilityManager.getInstance, as
 * a cached service fetcher whose entry points are routed through Robolectric's
 * InvokeDynamicSupport. The constructor first fills __robo_data__ through invokeInit, then runs
 * the empty private constructor body through invokeConstructor. createService reaches the private
 * method holding the real call through invokeCreateService. Each invoke method links a call site
 * once by passing a name, a site type and a direct handle to a bootstrap method, then invokes the
 * site's current target. All sites, handles and linkage errors live in the seven shared Linkage
 * cells, which are filled lazily and never cleared.
 */
package android.app;

import android.view.accessibility.AccessibilityManager;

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
public class SystemServiceRegistry$1 extends SystemServiceRegistry.CachedServiceFetcher<android.view.accessibility.AccessibilityManager> implements ShadowedObject {
    /**
     * Holds whatever the initializing call site returned for this instance. $$robo$getData hands
     * it out unchanged, and transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

        /**
         * The public body holds no logic of its own: it invokes whatever target the bootstrap put
         * behind call site 3.
         */
        @Override public AccessibilityManager createService(ContextImpl ctx) {
            return invokeCreateService(this, ctx);
        }
        
    private void $$robo$$android_app_SystemServiceRegistry_1$__constructor__() {
        
    }
    /**
     * This private final method holds the actual lookup, and findSpecial in createServiceHandle
     * binds to it directly with no virtual dispatch.
     */
    private final AccessibilityManager $$robo$$android_app_SystemServiceRegistry_1$createService(ContextImpl ctx) {
        return android.view.accessibility.AccessibilityManager.getInstance(ctx);
    }
    private void __constructor__() {
        $$robo$$android_app_SystemServiceRegistry_1$__constructor__();
    }
    /**
     * $$robo$init runs before invokeConstructor, so __robo_data__ is already set by the time the
     * constructor call site is invoked.
     */
    SystemServiceRegistry$1() {
        $$robo$init();
        invokeConstructor(this);
    }
        @Override
        protected void $$robo$init() {
            // Only the first call links and invokes the init site, and later calls keep the stored
            // value. If invokeInit returned null, the field stays null and the next call invokes
            // the site again.
            if(__robo_data__==null)
        __robo_data__ = invokeInit(this);
        }
        @Override
        public Object $$robo$getData() {
            return __robo_data__;
        }
    /**
     * Cell 0 caches the constructor call site. The first caller bootstraps it with the name
     * __constructor__, the type (SystemServiceRegistry$1)void, the handle from constructorHandle
     * and a trailing 0. On a LinkageError that error is stored instead, so every later call
     * rethrows it without linking again.
     */
    private static void invokeConstructor(SystemServiceRegistry$1 receiver) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact needs the call shape to equal the site type exactly, so receiver must have
        // static type SystemServiceRegistry$1 and no result may be used.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        }
        catch (Throwable throwable) {
            // pass never returns. The throw only lets the catch end the method, so any throwable
            // from the target escapes unchanged, checked or not.
            throw Linkage.pass(throwable);
        }
    }
    /**
     * Looks up InvokeDynamicSupport.bootstrap once into cell 1. A failed lookup is turned into a
     * LinkageError by Linkage.failure and cached, so the final get throws it on this and every
     * later call.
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
        // Matches a bootstrap taking a lookup, name, site type, target handle and int, the same
        // order in which invokeConstructor and invokeCreateService pass their arguments to
        // Linkage.site.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }
    private static MethodType constructorType() {
        return MethodType.methodType(void.class, SystemServiceRegistry$1.class);
    }
    /**
     * Cell 2 holds a handle to the private constructor body. findSpecial with this class as
     * special caller binds that exact private method. Its type ()void gains the receiver and
     * becomes (SystemServiceRegistry$1)void, which the constructor site must report.
     */
    private static MethodHandle constructorHandle() {
        if (Linkage.cells.get(2) == null) {
            try {
                Linkage.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$1.class, "$$robo$$android_app_SystemServiceRegistry_1$__constructor__", noArgsVoidType(), SystemServiceRegistry$1.class), null);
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
     * Same pattern as invokeConstructor, using cells 3 and 4. The site type is
     * (SystemServiceRegistry$1, ContextImpl)AccessibilityManager, and the cast on the result is
     * what lets invokeExact match that return type.
     */
    private static AccessibilityManager invokeCreateService(SystemServiceRegistry$1 receiver, ContextImpl ctx) {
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
            return (AccessibilityManager) ((CallSite) linked.get()).getTarget().invokeExact(receiver, ctx);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    private static MethodType createServiceSiteType() {
        return MethodType.methodType(AccessibilityManager.class, SystemServiceRegistry$1.class, ContextImpl.class);
    }
    private static MethodHandle createServiceHandle() {
        if (Linkage.cells.get(4) == null) {
            try {
                Linkage.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$1.class, "$$robo$$android_app_SystemServiceRegistry_1$createService", createServiceType(), SystemServiceRegistry$1.class), null);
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
     * The handle type omits the receiver. findSpecial prepends SystemServiceRegistry$1, giving
     * exactly createServiceSiteType.
     */
    private static MethodType createServiceType() {
        return MethodType.methodType(AccessibilityManager.class, ContextImpl.class);
    }
    // Lazily linked call sites and method handles, cached per index together with any linkage error.
    private static final class Linkage {
        /**
         * Slots 0 and 3 are the constructor and createService sites, 1 and 6 the two bootstrap
         * handles, 2 and 4 the target handles, and 5 the init site.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        
        /**
         * compareAndSet lets only the first Linkage into an empty slot, and the slot is then
         * reread. Threads racing on one index therefore all continue with the same stored value or
         * error, and a losing thread's new Linkage is dropped.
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
         * Rethrows the cached error on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }
        /**
         * arguments[2] is the expected MethodType, since callers pass lookup, name and type first.
         * For example, a site typed (SystemServiceRegistry$1)Object in the constructor slot fails
         * with WrongMethodTypeException, which is wrapped as BootstrapMethodError. Errors pass
         * through unwrapped, so a LinkageError reaches the caller's catch and is cached.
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
         * Requires a bootstrap with a Lookup first and at least two parameters. It then passes the
         * bootstrap's result through an identity handle on the class in arguments[2], which casts
         * it to that class; a failed cast is wrapped as BootstrapMethodError.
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
         * A NoSuchMethodException without a cause becomes a NoSuchMethodError with the same
         * message and that exception as its cause. IllegalAccessException maps to
         * IllegalAccessError, and other types fall back to IncompatibleClassChangeError. A cause
         * that is already a LinkageError is returned as is.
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
     * Cell 6 caches InvokeDynamicSupport.bootstrapInit. Its type has no handle or int, matching
     * the three arguments invokeInit gives to Linkage.site.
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
     * Links cell 5 with the name initializing and the type (SystemServiceRegistry$1)Object. The
     * (Object) cast keeps invokeExact's return type equal to that site type.
     */
    private static Object invokeInit(SystemServiceRegistry$1 receiver) {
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
        return MethodType.methodType(Object.class, SystemServiceRegistry$1.class);
    }
}
