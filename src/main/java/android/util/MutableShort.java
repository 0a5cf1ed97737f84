/*
 * Wraps one public, mutable short, and sends construction through call sites linked on first use
 * by bootstrap methods in InvokeDynamicSupport. Every constructor first attaches per-object data
 * obtained from an "initializing" call site. The short-taking constructor then calls a
 * "__constructor__" call site, whose bootstrap receives a handle to the private body that stores
 * the value. Linking results live in five static Linkage slots shared across instances. A slot
 * holds either the linked object or the LinkageError raised while linking, and a stored error is
 * rethrown on each later construction.
 */
package android.util;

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
 * A mutable 16-bit short integer reference.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class MutableShort implements ShadowedObject{
    /**
     * Filled once by $$robo$init and returned by $$robo$getData; transient excludes it from Java
     * serialization.
     */
    public transient Object __robo_data__;
    /**
     * Range -32768 to 32767; public and unsynchronized, and 0 after the no-argument constructor.
     */
    public short value;

    /**
     * constructorHandle finds this body by its literal name, so renaming it turns the first
     * construction into a NoSuchMethodError.
     */
    private void $$robo$$android_util_MutableShort$__constructor__(short value) {
        this.value = value;
    }

    private void __constructor__(short value) {
        $$robo$$android_util_MutableShort$__constructor__(value);
    }

    /**
     * Callers must pass a short, as in new MutableShort((short) 7); an int literal is not narrowed
     * in a method or constructor call. Data is attached before the call site receives (this, 7).
     */
    public MutableShort(short value) {
        $$robo$init();
        invokeConstructor(this, value);
    }

    /**
     * Attaches data only; slots 0 to 2 stay unlinked if this is the only constructor used.
     */
    public MutableShort() {
        $$robo$init();
    }

    // Generated method
    protected void $$robo$init() {
        // The check leaves existing data untouched on a repeated call; a null result from initData
        // makes the next call try again.
        if (__robo_data__ == null) {
            __robo_data__ = initData(this);
        }
    }

    // Generated method
    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void invokeConstructor(MutableShort instance, short value) {
        // Slot 0 is checked first; on a clean first link, the argument expressions also fill slot
        // 1 and then slot 2.
        Linkage state = Linkage.cells.get(0);
        if (state == null) {
            try {
                // If bootstrapHandle throws, constructorHandle is never evaluated, and the error
                // is cached in slot 0 by the catch below.
                state = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                state = Linkage.keep(0, null, e);
            }
        }
        // invokeExact matches (MutableShort,short)void exactly; passing an int here would fail
        // with WrongMethodTypeException.
        try {
            ((CallSite) state.get()).getTarget().invokeExact(instance, value);
        } catch (Throwable t) {
            // Any target exception escapes unwrapped, since pass lets a checked exception through
            // as though it were unchecked.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage state = Linkage.cells.get(1);
        if (state == null) {
            try {
                // On success slot 1 holds the handle; on failure it holds the converted error,
                // which get throws each time.
                state = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                state = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                state = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) state.get();
    }

    private static MethodType bootstrapType() {
        // Last two parameters carry the body handle and the int passed to site by
        // invokeConstructor.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, MutableShort.class, short.class);
    }

    private static MethodHandle constructorHandle() {
        Linkage state = Linkage.cells.get(2);
        if (state == null) {
            try {
                // The handle is non-virtual with the receiver prepended: (short)void becomes
                // (MutableShort,short)void, the type site checks against constructorType.
                state = Linkage.keep(2, MethodHandles.lookup().findSpecial(MutableShort.class, "$$robo$$" + "android_util_MutableShort" + "$__constructor__", constructorArgsType(), MutableShort.class), null);
            } catch (ReflectiveOperationException e) {
                state = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                state = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) state.get();
    }

    private static MethodType constructorArgsType() {
        return MethodType.methodType(void.class, short.class);
    }

    private static Object initData(MutableShort instance) {
        Linkage state = Linkage.cells.get(3);
        if (state == null) {
            try {
                // Mirrors invokeConstructor with slots 3 and 4; the bootstrap gets only lookup,
                // name and type.
                state = Linkage.keep(3, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initDataType()), null);
            } catch (LinkageError e) {
                state = Linkage.keep(3, null, e);
            }
        }
        try {
            // The (Object) cast is part of the exact type (MutableShort)Object that invokeExact
            // must match.
            return (Object) ((CallSite) state.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage state = Linkage.cells.get(4);
        if (state == null) {
            try {
                state = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                state = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                state = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) state.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initDataType() {
        return MethodType.methodType(Object.class, MutableShort.class);
    }

    // Caches each linked call site or handle, or the error met while linking it.
    private static final class Linkage {
        /**
         * Slot 0 constructor site, 1 its bootstrap, 2 body handle, 3 init site, 4 its bootstrap.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object val;
        final LinkageError err;

        Linkage(Object v, LinkageError e) {
            val = v; err = e;
        }

        private static Linkage keep(int idx, Object v, LinkageError e) {
            // compareAndSet keeps the first stored entry; racing threads each read back that same
            // entry.
            cells.compareAndSet(idx, null, new Linkage(v, e));
            return cells.get(idx);
        }

        Object get() {
            // Throws the stored error instance itself, so repeated failures share one stack trace.
            if (err != null) throw err;
            return val;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object s = bootstrap.invokeWithArguments(args);
                if (s instanceof CallSite cs) {
                    // args[2] is the MethodType passed by the caller; a mismatch, or a result that
                    // is not a CallSite, becomes a BootstrapMethodError in the catch below.
                    if (!cs.getTarget().type().equals(args[2]))
                        throw new WrongMethodTypeException();
                    return s;
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Later instanceof checks replace the IncompatibleClassChangeError default, e.g.
         * IllegalAccessException("x") yields IllegalAccessError("x"); the cause is the original
         * cause if present, else the exception itself.
         */
        private static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError le = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    le = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    le = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    le = new NoSuchFieldError(e.getMessage());
                }
                le.initCause(e.getCause() == null ? e : e.getCause());
                return le;
            }
        }

        // Rethrows any throwable without wrapping it.
        static public <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }
}
