/*
 * Supplies a static service fetcher whose createService takes the binder registered in
 * ServiceManager as "hdmi_control" and wraps it in an HdmiControlManager. Robolectric's
 * InvokeDynamicSupport bootstraps call sites on first use, and both the empty constructor body and
 * that creation method are reached through them. Those call sites run only after $$robo$init has
 * filled the per-instance data field. Linkage keeps a static seven-slot table, shared by all
 * instances, which records each call site, method handle or linking error exactly once. Later
 * calls reuse the first result or rethrow the first error.
 */
package android.app;

import android.hardware.hdmi.HdmiControlManager;
import android.hardware.hdmi.IHdmiControlService;
import android.os.IBinder;
import android.os.ServiceManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * DoNotMock lets Error Prone reject mocks of this fetcher, and the message lists the suggested
 * alternatives.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$9 extends SystemServiceRegistry.StaticServiceFetcher<HdmiControlManager> implements ShadowedObject {

    /**
     * The order matters: $$robo$init sets __robo_data__ first, and only then is the constructor
     * call site linked and invoked.
     */
    SystemServiceRegistry$9()
    {
        $$robo$init();
        linkConstructor(this);
    }

    /**
     * Takes no argument and delegates to linkCreateService, so the result comes from whatever
     * target the bootstrap links into slot 3.
     */
    @Override
    public HdmiControlManager createService()
    {
        return linkCreateService(this);
    }

    private void __constructor__()
    {
        $$robo$$android_app_SystemServiceRegistry_9$__constructor__();
    }

    /**
     * Empty target of slot 0's call site, which constructorHandle finds by this exact string name.
     */
    private void $$robo$$android_app_SystemServiceRegistry_9$__constructor__()
    {
    }

    /**
     * Each call fetches the binder again by name and builds a new manager over the
     * Stub.asInterface result; nothing is kept between calls.
     */
    private final HdmiControlManager $$robo$$android_app_SystemServiceRegistry_9$createService()
    {
        IBinder binder = ServiceManager.getService("hdmi_control");
        return new HdmiControlManager(IHdmiControlService.Stub.asInterface(binder));
    }

    /**
     * On first use, builds slot 0 from the bootstrap handle, the name "__constructor__",
     * constructorType, constructorHandle and 0. A LinkageError from that step is cached, so later
     * constructions rethrow it without relinking.
     */
    private static void linkConstructor(SystemServiceRegistry$9 self) {
        Linkage cache = Linkage.cells.get(0);
        if (cache == null) {
            try {
                cache = Linkage.keep(0,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        constructorType(), constructorHandle(),
                        0
                    ),
                    null
                );
            } catch (LinkageError e) {
                cache = Linkage.keep(0, null, e);
            }
        }
        // The invokeExact call type (SystemServiceRegistry$9)void must equal the target type that
        // site verified. pass rethrows the target's throwables as they are.
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(self);
        } catch (Throwable ee) {
            throw Linkage.pass(ee);
        }
    }

    /**
     * Slot 1 is filled once with the bootstrap handle and reused by both linking sites. A
     * ReflectiveOperationException is stored as the LinkageError that failure maps it to.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cache = Linkage.cells.get(1);
        if (cache == null) {
            try {
                cache = Linkage.keep(1,
                              MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                                    "bootstrap",
                                    bootstrapType()),
                              null
                            );
            } catch (ReflectiveOperationException e) {
                cache = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cache = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * This type must fit the argument order in site, which is lookup, name, type, handle and int.
     * For the createService site, index 2 is (SystemServiceRegistry$9)HdmiControlManager.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            MethodHandle.class,
            int.class
        };

        Class<?> ret = CallSite.class;

        return MethodType.methodType(ret, args);
    }

    private static MethodType constructorType() {
        Class<?>[] args = new Class<?>[] {
            SystemServiceRegistry$9.class
        };

        Class<?> ret = void.class;

        return MethodType.methodType(ret, args);
    }

    /**
     * findSpecial with this class as special caller reaches the private body directly and adds the
     * receiver, giving (SystemServiceRegistry$9)void to match constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage cache = Linkage.cells.get(2);
        if (cache == null) {
            try {
                cache = Linkage.keep(2,
                              MethodHandles.lookup().findSpecial(SystemServiceRegistry$9.class,
                                "$$robo$$android_app_SystemServiceRegistry_9$__constructor__",
                                noArgsVoidType(),
                                SystemServiceRegistry$9.class),
                              null
                            );
            } catch (ReflectiveOperationException e) {
                cache = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cache = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType noArgsVoidType() {
        Class<?>[] argClasses = new Class<?>[] {};
        Class<?> returnClass = void.class;

        return MethodType.methodType(returnClass, argClasses);
    }

    /**
     * Links slot 3 like linkConstructor does, but passes only self because the fetcher's method
     * has no context. The HdmiControlManager cast makes the invokeExact type match
     * createServiceSiteType exactly.
     */
    private static HdmiControlManager linkCreateService(SystemServiceRegistry$9 self) {
        Linkage cache = Linkage.cells.get(3);
        if (cache == null) {
            try {
                cache = Linkage.keep(3,
                    Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "createService",
                        createServiceSiteType(), createServiceHandle(),
                        0
                    ),
                    null
                );
            } catch (LinkageError e) {
                cache = Linkage.keep(3, null, e);
            }
        }
        try {
            return (HdmiControlManager) ((CallSite) cache.get()).getTarget().invokeExact(self);
        } catch (Throwable ee) {
            throw Linkage.pass(ee);
        }
    }

    /**
     * Worked check: createServiceType is ()HdmiControlManager, and findSpecial prepends
     * SystemServiceRegistry$9, giving this type. Without that match, site throws a
     * BootstrapMethodError.
     */
    private static MethodType createServiceSiteType()
    {
        Class<?>[] params = { SystemServiceRegistry$9.class };
        return MethodType.methodType(HdmiControlManager.class, params);
    }

    /**
     * Caches in slot 4 the handle to the private creation method. If that method is renamed or its
     * signature changes, slot 4 stores a NoSuchMethodError produced by failure.
     */
    private static MethodHandle createServiceHandle()
    {
        Linkage cache = Linkage.cells.get(4);
        if (cache == null) {
            try {
                cache = Linkage.keep(4,
                              MethodHandles.lookup().findSpecial(SystemServiceRegistry$9.class,
                                "$$robo$$android_app_SystemServiceRegistry_9$createService",
                                createServiceType(),
                                SystemServiceRegistry$9.class),
                              null
                            );
            } catch (ReflectiveOperationException e) {
                cache = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cache = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType createServiceType() {
        Class<?>[] argClasses = new Class<?>[] {};
        Class<?> returnClass = HdmiControlManager.class;

        return MethodType.methodType(returnClass, argClasses);
    }

    /**
     * The null check makes repeated calls harmless, because only the first non-null result is
     * kept.
     */
    @Override
    protected void $$robo$init()
    {
        if (__robo_data__ == null) __robo_data__ = linkInitializing(this);
    }

    /**
     * Slot 5 uses the three-argument bootstrapInit, with the name "initializing" and the type
     * (SystemServiceRegistry$9)Object. The value its target returns for self is what $$robo$init
     * stores.
     */
    private static Object linkInitializing(SystemServiceRegistry$9 self) {
        Linkage cache = Linkage.cells.get(5);
        if (cache == null) {
            try {
                cache = Linkage.keep(5,
                    Linkage.site(
                        initHandle(),
                        MethodHandles.lookup(),
                        "initializing",
                        initType()
                    ),
                    null
                );
            } catch (LinkageError e) {
                cache = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) cache.get()).getTarget().invokeExact(self);
        } catch (Throwable ee) {
            throw Linkage.pass(ee);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrapInit once and keeps the handle, or the mapped error,
     * in slot 6.
     */
    private static MethodHandle initHandle() {
        Linkage cache = Linkage.cells.get(6);
        if (cache == null) {
            try {
                cache = Linkage.keep(6,
                              MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                                "bootstrapInit",
                                initBootstrapType()),
                              null
                            );
            } catch (ReflectiveOperationException e) {
                cache = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                cache = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] args = new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };

        Class<?> ret = CallSite.class;
        return MethodType.methodType(ret, args);
    }

    private static MethodType initType() {
        Class<?>[] args = new Class<?>[] {
            SystemServiceRegistry$9.class
        };

        Class<?> ret = Object.class;

        return MethodType.methodType(ret, args);
    }

    /**
     * Returns the field written by $$robo$init, for callers that use the ShadowedObject interface.
     */
    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * transient excludes this value from Java serialization.
     */
    public transient Object __robo_data__;

    /** Per-slot cache of linked call sites and handles, or of the error that linking raised. */
    private static final class Linkage {
        /**
         * One slot per key from 0 to 6. A null entry means the slot has not been linked yet, and a
         * non-null entry is never replaced.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Several threads may link the same slot at once. compareAndSet stores only the first
         * Linkage, and each caller returns what the slot holds afterwards.
         */
        static Linkage keep(int key, Object value, LinkageError error) {
            cells.compareAndSet(key, null, new Linkage(value, error));
            return cells.get(key);
        }

        /**
         * Rethrows the cached error on every access, so the first linking failure is permanent for
         * this class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The result must be a CallSite whose target type equals args[2]. Other Error types
         * propagate as they are, and any other throwable becomes a BootstrapMethodError that
         * callers catch as a LinkageError.
         */
        static Object site(MethodHandle proxy, Object... args) {
            try {
                Object result = proxy.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e1) {
                throw e1;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        static Object constant(MethodHandle proxy, Object... args) {
            try {
                if (proxy.type().parameterCount() < 2 || proxy.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(proxy.invokeWithArguments(args));
            } catch (Error e1) {
                throw e1;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        /**
         * Maps a reflective exception to its matching error. For example, an
         * IllegalAccessException with no cause becomes an IllegalAccessError whose cause is that
         * exception. A cause that is already a LinkageError is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) error = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) error = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) error = new NoSuchFieldError(failure.getMessage());
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Throws the given throwable unchecked through an unchecked cast to T. The declared return
         * value is never produced; it only lets callers write throw.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
