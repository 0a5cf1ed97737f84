/*
 * Lets callers throw any Throwable, checked or not, without declaring it. The public
 * throwAnyException overloads and the private throwAnyImpl each forward to a call site from
 * Robolectric's InvokeDynamicSupport. The bootstrap is given the method name, its exact type, a
 * handle to the matching $$robo$$ body and the int 0. The bodies chain: the throwAnyException body
 * calls throwAnyImpl, whose body throws the argument through an erased generic cast. The
 * constructor fills the per-object data slot through a bootstrapInit call site, then runs its own
 * call site. All twelve bootstrap handles, body handles and call sites live in fixed cells of
 * Linkage.cells and are linked once; a link failure is cached and rethrown.
 */
package android.hardware.camera2.utils;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class UncheckedThrow implements ShadowedObject {
    /**
     * Holds what the init call site returned for this object; being transient, default Java
     * serialization skips it.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_hardware_camera2_utils_UncheckedThrow$__constructor__() {
    }

    /**
     * The Exception overload's body goes back through throwAnyImpl, so it passes through call site
     * 8 as well.
     */
    private static final void $$robo$$android_hardware_camera2_utils_UncheckedThrow$throwAnyException(Exception e) {
        throwAnyImpl(e);
    }

    private static final void $$robo$$android_hardware_camera2_utils_UncheckedThrow$throwAnyException(Throwable t) {
        throwAnyImpl(t);
    }

    /**
     * The cast to T is erased, so t is thrown unchanged whatever its type, and a caller does not
     * have to declare checked exceptions.
     */
    private static final <T extends Throwable> void $$robo$$android_hardware_camera2_utils_UncheckedThrow$throwAnyImpl(Throwable t) throws T {
        throw (T) t;
    }

    private void __constructor__() {
        $$robo$$android_hardware_camera2_utils_UncheckedThrow$__constructor__();
    }

    public UncheckedThrow() {
        // $$robo$init runs first, so the data slot is already set when the constructor call site
        // receives the object.
        $$robo$init();
        callConstructor(this);
    }

    /**
     * Java overload resolution picks this method for an Exception argument and the Throwable one
     * otherwise; the two use separate call sites, cells 3 and 6.
     */
    public static void throwAnyException(Exception e) {
        callThrowAnyException(e);
    }

    public static void throwAnyException(Throwable t) {
        callThrowAnyException(t);
    }

    /**
     * The checked type is not enforced, since callThrowAnyImpl takes any Throwable.
     */
    private static <T extends Throwable> void throwAnyImpl(Throwable t) throws T {
        callThrowAnyImpl(t);
    }

    protected void $$robo$init() {
        // The null check stops a second call from replacing the value, but a null result lets
        // initData run again.
        if (__robo_data__ == null) {
            __robo_data__ = initData(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void callConstructor(UncheckedThrow caller) {
        // Cell 0 caches the constructor call site.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Beyond lookup, name and type, the bootstrap gets the private body handle and 0,
                // matching the five parameters of bootstrapType.
                Object site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
                // compareAndSet keeps only the first stored Linkage if two threads link at once.
                linkage = Linkage.keep(0, site, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs exactly (UncheckedThrow)void, which site() already checked against
        // constructorType().
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(caller);
        } catch (Throwable e2) {
            // pass rethrows the throwable unchanged, without wrapping it.
            throw Linkage.pass(e2);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // The instance-method bootstrap is cached in cell 1; the static sites use
                // bootstrapStatic in cell 4.
                MethodHandle findStatic = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                linkage = Linkage.keep(1, findStatic, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(1, null, e2);
            }
        }
        // get() rethrows the cached LinkageError if the lookup failed.
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name, type, body handle and int give the five parameters that site() supplies in
        // this order.
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{UncheckedThrow.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial, with UncheckedThrow as the special caller, binds the private body
                // directly; the handle's type is (UncheckedThrow)void, the receiver followed by
                // noArgsType().
                MethodHandle findSpecial = MethodHandles.lookup().findSpecial(UncheckedThrow.class, "$$robo$$android_hardware_camera2_utils_UncheckedThrow$__constructor__", noArgsType(), UncheckedThrow.class);
                linkage = Linkage.keep(2, findSpecial, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(2, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgsType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    private static void callThrowAnyException(Exception t) {
        // Cell 3 caches the call site for the Exception overload.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                // The site must have the type (Exception)void, the same as the body handle in cell
                // 5.
                Object site = Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "throwAnyException", exceptionVoidType(), throwAnyExceptionHandle(), 0);
                linkage = Linkage.keep(3, site, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(t);
        } catch (Throwable e2) {
            throw Linkage.pass(e2);
        }
    }

    /**
     * The static bootstrap is shared by call sites 3, 6 and 8 but looked up only once.
     */
    private static MethodHandle bootstrapStaticHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandle findStatic = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType());
                linkage = Linkage.keep(4, findStatic, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(4, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType exceptionVoidType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Exception.class});
    }

    private static MethodHandle throwAnyExceptionHandle() {
        // Both bodies share one name, so the (Exception)void type is what selects the Exception
        // overload.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                MethodHandle findStatic = MethodHandles.lookup().findStatic(UncheckedThrow.class, "$$robo$$android_hardware_camera2_utils_UncheckedThrow$throwAnyException", exceptionVoidType());
                linkage = Linkage.keep(5, findStatic, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(5, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(5, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static void callThrowAnyException(Throwable t) {
        // Cell 6 caches the call site for the Throwable overload.
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // This reuses the bootstrapStatic handle from cell 4, with the Throwable body
                // handle from cell 7.
                Object site = Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "throwAnyException", throwableVoidType(), throwAnyExceptionThrowableHandle(), 0);
                linkage = Linkage.keep(6, site, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(t);
        } catch (Throwable e2) {
            throw Linkage.pass(e2);
        }
    }

    private static MethodType throwableVoidType() {
        return MethodType.methodType(Void.TYPE, new Class[]{Throwable.class});
    }

    private static MethodHandle throwAnyExceptionThrowableHandle() {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                // The (Throwable)void type selects the Throwable overload of the shared body name.
                MethodHandle findStatic = MethodHandles.lookup().findStatic(UncheckedThrow.class, "$$robo$$android_hardware_camera2_utils_UncheckedThrow$throwAnyException", throwableVoidType());
                linkage = Linkage.keep(7, findStatic, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(7, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(7, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static void callThrowAnyImpl(Throwable t) {
        // Cell 8 caches the throwAnyImpl call site, which both throwAnyException bodies reach.
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                // The bootstrap gets throwableVoidType() because throwAnyImpl's erased parameter
                // is Throwable.
                Object site = Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "throwAnyImpl", throwableVoidType(), throwAnyImplHandle(), 0);
                linkage = Linkage.keep(8, site, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(t);
        } catch (Throwable e2) {
            throw Linkage.pass(e2);
        }
    }

    private static MethodHandle throwAnyImplHandle() {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                // The type is (Throwable)void because the generic T is erased.
                MethodHandle findStatic = MethodHandles.lookup().findStatic(UncheckedThrow.class, "$$robo$$android_hardware_camera2_utils_UncheckedThrow$throwAnyImpl", throwableVoidType());
                linkage = Linkage.keep(9, findStatic, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(9, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(9, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static Object initData(UncheckedThrow caller) {
        // Cell 10 caches the init call site that fills __robo_data__.
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                // bootstrapInit takes only lookup, name and type, with no body handle or int.
                Object site = Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType());
                linkage = Linkage.keep(10, site, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(10, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(caller);
        } catch (Throwable e2) {
            throw Linkage.pass(e2);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        // Cell 11 caches the bootstrapInit handle.
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                MethodHandle findStatic = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
                linkage = Linkage.keep(11, findStatic, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(11, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(11, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        // The init target takes the new object and returns the value stored in __robo_data__.
        return MethodType.methodType(Object.class, new Class[]{UncheckedThrow.class});
    }

    /* Lazily links each call site and caches the result, or the linkage failure, per cell. */
    private static final class Linkage {
        final Object value;
        /**
         * Twelve cells, one for each handle or call site at the fixed indexes 0 to 11 used above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // Reading the cell back returns the winning Linkage even when this thread's
            // compareAndSet lost.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is rethrown on every use, so a failed link never retries.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // invokeWithArguments spreads args in order: lookup, name, type, then any extra
                // arguments.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodHandle target = ((CallSite) site).getTarget();
                // args[2] is the expected MethodType; checking it here keeps a mismatched target
                // from failing later at invokeExact.
                if (!target.type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError already carried as the cause is returned unchanged.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the fallback; for example, an IllegalAccessException
            // from findSpecial becomes an IllegalAccessError with the same message.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original cause when there is one, and otherwise the reflective
            // exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // The erased cast throws e as is; the RuntimeException return type lets callers write
            // throw pass(e).
            throw (T) e;
        }
    }
}
