/*
 * Defines an IndexOutOfBoundsException for cursor positions whose constructors, after the
 * superclass sets the message, route their arguments through call sites that are linked on first
 * use with bootstrap methods from Robolectric's InvokeDynamicSupport. Each public constructor
 * first calls $$robo$init, which fills __robo_data__ once through an "initializing" site. The two
 * argument-taking constructors then hand the receiver and their arguments to a "__constructor__"
 * site, whose fallback handle is the matching empty private method. Linked sites and handles are
 * kept in the nested Linkage$ cells, which all instances share, so a linking failure is stored and
 * rethrown on every later call rather than retried.
 */
package android.database;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CursorIndexOutOfBoundsException
    extends IndexOutOfBoundsException
    implements ShadowedObject
{
    /**
     * Per-instance value returned by the "initializing" site; it stays null until $$robo$init
     * runs, and it is transient so serialization leaves it out.
     */
    public transient Object __robo_data__;

    /**
     * Empty body that handle$1 binds and passes to the (int, int) "__constructor__" site as its
     * fallback; the message is already set by the superclass constructor.
     */
    private void $$robo$$android_database_CursorIndexOutOfBoundsException$__constructor__(int index, int size) {}

    private void $$robo$$android_database_CursorIndexOutOfBoundsException$__constructor__(String message) {}

    private void __constructor__(int index, int size) {
        $$robo$$android_database_CursorIndexOutOfBoundsException$__constructor__(index, size);
    }

    public CursorIndexOutOfBoundsException(int index, int size)
    {
        // The message is fixed here; for example, index 5 and size 3 give "Index 5 requested, with
        // a size of 3".
        super("Index " + index + " requested, with a size of " + size);
        // Runs before site$0, so __robo_data__ is already filled when the constructor site
        // receives this object.
        $$robo$init();
        site$0(this, index, size);
    }

    private void __constructor__(String message) {
        $$robo$$android_database_CursorIndexOutOfBoundsException$__constructor__(message);
    }

    public CursorIndexOutOfBoundsException(String message)
    {
        super(message);
        $$robo$init();
        site$1(this, message);
    }

    /**
     * Builds an exception with no message; only the data setup runs, and no constructor site is
     * called.
     */
    public CursorIndexOutOfBoundsException()
    {
        $$robo$init();
    }

    /**
     * The null check means a repeated call does not replace data that is already set; if the site
     * returns null, the field stays null and a later call tries again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On the first call, cell 0 is linked by invoking the InvokeDynamicSupport.bootstrap handle
     * with a lookup, the name "__constructor__", the site type (receiver, int, int) to void, the
     * fallback handle$1 and the int 0; Linkage$.site checks the result. A LinkageError is stored
     * in the cell instead, so every later call rethrows it.
     */
    private static void site$0(CursorIndexOutOfBoundsException receiver, int index, int size) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs the arguments to match type$1 exactly: the receiver, two ints and no
        // return value.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, index, size);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked or not; the throw statement only lets
            // the method end without a return.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Finds the static InvokeDynamicSupport.bootstrap method with type$0 and caches it in cell 1
     * for both constructor sites; Linkage$.failure turns a ReflectiveOperationException into the
     * matching LinkageError, which is then stored and rethrown.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature: a lookup, a name, a type, a fallback handle and an int, returning a
     * CallSite.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {CursorIndexOutOfBoundsException.class, int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial binds the private empty (int, int) body non-virtually, with this class as the
     * caller, so the handle takes the receiver as an extra first parameter and matches type$1; the
     * handle is cached in cell 2.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(CursorIndexOutOfBoundsException.class,
                        "$$robo$$android_database_CursorIndexOutOfBoundsException$__constructor__", type$2(),
                        CursorIndexOutOfBoundsException.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses the same linking and calling steps as site$0, for the (String) constructor: cell 3,
     * site type type$3 and fallback handle$2.
     */
    private static void site$1(CursorIndexOutOfBoundsException receiver, String message) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$3(), handle$2(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, message);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {CursorIndexOutOfBoundsException.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Binds the private empty (String) body the same way handle$1 does, caching it in cell 4.
     */
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(CursorIndexOutOfBoundsException.class,
                        "$$robo$$android_database_CursorIndexOutOfBoundsException$__constructor__", type$4(),
                        CursorIndexOutOfBoundsException.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links cell 5 through bootstrapInit with only a lookup, the name "initializing" and the type
     * (receiver) to Object, then returns whatever the site target gives for this receiver.
     */
    private static Object site$2(CursorIndexOutOfBoundsException receiver) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cached in cell 6, with the same failure handling as handle$0.
     */
    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {CursorIndexOutOfBoundsException.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Holds each linked call site or method handle, or the error met while linking it, one cell per site.
    private static final class Linkage$ {
        /**
         * Seven cells, indices 0 to 6, one for each site or handle above; all instances and
         * threads share them.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first entry land, so racing threads all get back the same
         * stored entry, whether it holds a value or an error.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Throws a stored linking error on every call, so a failed site keeps failing the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and accepts only a CallSite whose target type equals arguments[2],
         * the requested site type. An Error passes through unchanged, while any other throwable is
         * wrapped in BootstrapMethodError; that includes the ClassCastException and
         * WrongMethodTypeException thrown just below.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup. Its result is
         * passed through an identity handle of the class in arguments[2], which converts it to
         * that type; errors are handled as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * is; otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         * gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
         * gives IncompatibleClassChangeError. The cause, or else the exception itself, is
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
