/*
 * Supplies a cached fetcher that builds a BluetoothManager from a ContextImpl. Its empty
 * constructor body and its creation method are both reached through method-handle call sites that
 * Robolectric's InvokeDynamicSupport bootstraps on first use. Construction first fills the
 * per-instance data field through $$robo$init, then links and runs the constructor body.
 * createService links and runs the private creation method. Every call site, handle or linking
 * error is stored once in Linkage's static seven-slot table, which all instances share, so later
 * calls reuse the first outcome, failures included.
 */
package android.app;

import android.bluetooth.BluetoothManager;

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
 * Error Prone's DoNotMock makes its checker reject mocks of this type, and the message names the
 * suggested alternatives.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$8 extends SystemServiceRegistry.CachedServiceFetcher<BluetoothManager> implements ShadowedObject {

    /**
     * $$robo$init runs before linkConstructor, so __robo_data__ is already set when the linked
     * constructor body runs.
     */
    SystemServiceRegistry$8()
    {
        $$robo$init();
        linkConstructor(this);
    }

    /**
     * Goes through linkCreateService and slot 3 instead of calling the private method directly;
     * InvokeDynamicSupport's bootstrap decides what target that call site finally runs.
     */
    @Override
    public BluetoothManager createService(ContextImpl context)
    {
        return linkCreateService(this, context);
    }

    private void __constructor__()
    {
        $$robo$$android_app_SystemServiceRegistry_8$__constructor__();
    }

    /**
     * Empty body that constructorHandle looks up by this exact string name, so renaming it makes
     * slot 2 cache a NoSuchMethodError.
     */
    private void $$robo$$android_app_SystemServiceRegistry_8$__constructor__()
    {
    }

    /**
     * Bound by createServiceHandle through its name and its type (ContextImpl)BluetoothManager;
     * changing either makes the lookup fail, and slot 4 then keeps the mapped error.
     */
    private final BluetoothManager $$robo$$android_app_SystemServiceRegistry_8$createService(ContextImpl context)
    {
        return new BluetoothManager(context);
    }

    /**
     * Links slot 0 on first use, then invokes its target with self. A LinkageError raised while
     * building the site, BootstrapMethodError included, is stored in the slot, so every later
     * construction rethrows that error instead of retrying.
     */
    private static void linkConstructor(SystemServiceRegistry$8 self) {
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
        // invokeExact needs the exact type (SystemServiceRegistry$8)void, which site already
        // checked against constructorType. Anything the target throws is rethrown unchanged
        // through pass.
        try {
            ((CallSite) cache.get()).getTarget().invokeExact(self);
        } catch (Throwable ee) {
            throw Linkage.pass(ee);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into slot 1, which the constructor and
     * createService sites share. A reflective failure is mapped to a LinkageError by failure and
     * cached, so the lookup is never retried.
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
     * Must match the five arguments site passes: lookup, name, type, target handle and the int 0.
     * The requested MethodType sits at index 2, which is the one site compares against.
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
            SystemServiceRegistry$8.class
        };

        Class<?> ret = void.class;

        return MethodType.methodType(ret, args);
    }

    /**
     * Because findSpecial uses this class as caller, it binds the private method without virtual
     * dispatch and prepends the receiver. The handle type is therefore
     * (SystemServiceRegistry$8)void.
     */
    private static MethodHandle constructorHandle() {
        Linkage cache = Linkage.cells.get(2);
        if (cache == null) {
            try {
                cache = Linkage.keep(2,
                              MethodHandles.lookup().findSpecial(SystemServiceRegistry$8.class,
                                "$$robo$$android_app_SystemServiceRegistry_8$__constructor__",
                                noArgsVoidType(),
                                SystemServiceRegistry$8.class),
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
     * Follows the same scheme as linkConstructor, for slot 3. The BluetoothManager cast makes the
     * invokeExact type (SystemServiceRegistry$8, ContextImpl)BluetoothManager; any other call type
     * would throw WrongMethodTypeException.
     */
    private static BluetoothManager linkCreateService(SystemServiceRegistry$8 self, ContextImpl context) {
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
            return (BluetoothManager) ((CallSite) cache.get()).getTarget().invokeExact(self, context);
        } catch (Throwable ee) {
            throw Linkage.pass(ee);
        }
    }

    /**
     * The handle from createServiceHandle has type (ContextImpl)BluetoothManager with the receiver
     * prepended, which gives exactly this type, so the check in site passes.
     */
    private static MethodType createServiceSiteType()
    {
        Class<?>[] params = { SystemServiceRegistry$8.class, ContextImpl.class };
        return MethodType.methodType(BluetoothManager.class, params);
    }

    private static MethodHandle createServiceHandle()
    {
        Linkage cache = Linkage.cells.get(4);
        if (cache == null) {
            try {
                cache = Linkage.keep(4,
                              MethodHandles.lookup().findSpecial(SystemServiceRegistry$8.class,
                                "$$robo$$android_app_SystemServiceRegistry_8$createService",
                                createServiceType(),
                                SystemServiceRegistry$8.class),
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
        Class<?>[] argClasses = new Class<?>[] {
            ContextImpl.class
        };
        Class<?> returnClass = BluetoothManager.class;

        return MethodType.methodType(returnClass, argClasses);
    }

    /**
     * Fills __robo_data__ only while it is null, so a second call keeps the first value.
     */
    @Override
    protected void $$robo$init()
    {
        if (__robo_data__ == null) __robo_data__ = linkInitializing(this);
    }

    /**
     * Links slot 5 through bootstrapInit, which gets only lookup, the name "initializing" and the
     * type (SystemServiceRegistry$8)Object. It returns whatever that target yields for self.
     */
    private static Object linkInitializing(SystemServiceRegistry$8 self) {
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
     * Slot 6 keeps the bootstrapInit handle, which is looked up with type (Lookup, String,
     * MethodType)CallSite from initBootstrapType.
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
            SystemServiceRegistry$8.class
        };

        Class<?> ret = Object.class;

        return MethodType.methodType(ret, args);
    }

    /**
     * Returns the value $$robo$init stored, through the ShadowedObject accessor.
     */
    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * transient keeps this value out of Java serialization of the fetcher.
     */
    public transient Object __robo_data__;

    /** Per-slot cache of linked call sites and handles, or of the error that linking raised. */
    private static final class Linkage {
        /**
         * Slots 0 to 6 match the keys used above; a null slot means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first result stand. A thread that loses a race
         * gets back the stored winner, so every caller sees one outcome per slot.
         */
        static Linkage keep(int key, Object value, LinkageError error) {
            cells.compareAndSet(key, null, new Linkage(value, error));
            return cells.get(key);
        }

        /**
         * Each slot holds either a value or an error. The error is rethrown on every call, so a
         * failed link keeps failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with args and requires a CallSite whose target type equals
         * args[2]. Other Error types pass through as they are. Any other throwable, including the
         * ClassCastException or WrongMethodTypeException thrown here, is wrapped in
         * BootstrapMethodError, so the callers' LinkageError catch caches it.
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
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception
         * type picks the error, with IncompatibleClassChangeError as the default. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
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
         * Rethrows any throwable, checked ones included, without declaring it, because T is
         * inferred as an unchecked type at each call. The RuntimeException return type only lets
         * callers write throw pass(e).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
