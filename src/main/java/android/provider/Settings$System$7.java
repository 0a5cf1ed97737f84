/*
 * Accepts a string as long as it is no longer than MAX_LENGTH and
 * ComponentName.unflattenFromString can parse it. Construction and validate() do not run their
 * bodies directly: each fetches a lazily linked CallSite from the shared Linkage cells and invokes
 * its target. Each call site is built by Robolectric's InvokeDynamicSupport bootstrap from a
 * handle to the private $$robo$$ method that holds the real body. Construction first fills
 * __robo_data__ through a separate init call site, and only then runs the constructor site. Each
 * cell caches its first stored handle, call site or linkage error for every later call.
 */
package android.provider;

import android.content.ComponentName;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Settings$System$7 implements Settings.System.Validator, ShadowedObject {

    /**
     * Holds the object returned by the init call site for this instance. It is transient, so Java
     * serialization skips it, and it is written only while it is null.
     */
    public transient Object __robo_data__;

/**
 * Empty constructor body; invokeConstructor reaches it through the private handle kept in cell 2.
 */
private void $$robo$$android_provider_Settings_System_7$__constructor__() {

    }

/**
 * A non-null value longer than MAX_LENGTH is rejected without parsing; any other value passes only
 * if unflattenFromString returns non-null. For example, "a.b/.C" gives true, a 1001-character
 * string gives false, and a string with no slash gives false because the parse yields null.
 */
private final boolean $$robo$$android_provider_Settings_System_7$validate(String value) {
    return value != null && value.length() > MAX_LENGTH ? false : ComponentName.unflattenFromString(value) != null;
    }

private void __constructor__() {
    $$robo$$android_provider_Settings_System_7$__constructor__();
    }

/**
 * The initializer block runs $$robo$init() before the constructor call site, so __robo_data__ is
 * already set when the routed constructor body runs.
 */
Settings$System$7() { { $$robo$init(); } invokeConstructor(this); }

/**
 * Length cap read by the validate body on each call: a 1000-character value still reaches the
 * parse, while a 1001-character value does not.
 */
private static int MAX_LENGTH = 1000;

/**
 * Goes through the call site in cell 3, which is linked on first use; anything the target throws
 * reaches the caller unchanged.
 */
@Override
    public boolean validate(String value) {
        return invokeValidate(this, value);
    }

/**
 * The null check means a repeated call keeps the first value instead of running the init call site
 * again.
 */
protected void $$robo$init() {

        if (__robo_data__ == null) {
            __robo_data__ = invokeInitData(this);
        }
    }

/**
 * Returns the current data without triggering initialization.
 */
public Object $$robo$getData() {

        return __robo_data__;
    }

/**
 * On first use, the bootstrap from cell 1 gets the lookup, the name, the (Settings$System$7)void
 * type, the body handle from cell 2 and 0. A LinkageError thrown while linking is cached in cell 0
 * and rethrown on every later construction.
 */
private static void invokeConstructor(Settings$System$7 self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs an exact type match; site() has already checked that the target type
        // equals constructorType().
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            // pass rethrows the throwable as is, so checked exceptions from the target escape
            // without being wrapped.
            throw Linkage.pass(t);
        }
    }

/**
 * Finds InvokeDynamicSupport.bootstrap with the type (Lookup, String, MethodType, MethodHandle,
 * int)CallSite and caches it in cell 1. A reflective failure is converted by failure() and cached
 * in its place.
 */
private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        // Throws the cached error when the lookup failed, so every caller sees the same failure.
        return (MethodHandle) linked.get();
    }

private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, bootstrapArgs());
    }

private static Class<?>[] bootstrapArgs() {
        return new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    }

private static MethodType constructorType() {
        return MethodType.methodType(void.class, constructorImpl());
    }

private static Class<?>[] constructorImpl() {
        return new Class<?>[]{Settings$System$7.class};
    }

/**
 * findSpecial binds the private body without virtual dispatch and prepends the receiver. The
 * ()void type from voidType() thus becomes (Settings$System$7)void, which matches
 * constructorType().
 */
private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(Settings$System$7.class, "$$robo$$android_provider_Settings_System_7$" + "__constructor__", voidType(), Settings$System$7.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

private static MethodType voidType() {
        return MethodType.methodType(void.class, emptyClasses());
    }

private static Class<?>[] emptyClasses() {
        return new Class<?>[]{};
    }

/**
 * Links like invokeConstructor but uses cell 3, the name validate, the type
 * (Settings$System$7,String)boolean and the body handle from cell 4.
 */
private static boolean invokeValidate(Settings$System$7 self, String value) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "validate", validateType(), validateHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            // The boolean cast and the argument types keep the call exactly
            // (Settings$System$7,String)boolean, as invokeExact requires.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(self, value);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

private static MethodType validateType() {
        return MethodType.methodType(boolean.class, validateArgs());
    }

private static Class<?>[] validateArgs() {
        return new Class<?>[]{Settings$System$7.class, String.class};
    }

/**
 * The (String)boolean type from validateImpl() gains the receiver and becomes
 * (Settings$System$7,String)boolean, matching validateType().
 */
private static MethodHandle validateHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup().findSpecial(Settings$System$7.class, "$$robo$$android_provider_Settings_System_7$" + "validate", validateImpl(), Settings$System$7.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

private static MethodType validateImpl() {
        return MethodType.methodType(boolean.class, validateImplArgs());
    }

private static Class<?>[] validateImplArgs() {
        return new Class<?>[]{String.class};
    }

/**
 * Links cell 5 through the init bootstrap with only the lookup, the name initializing and the
 * (Settings$System$7)Object type. It then returns whatever the target yields for this instance.
 */
private static Object invokeInitData(Settings$System$7 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initDataType()),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

/**
 * Caches InvokeDynamicSupport.bootstrapInit in cell 6; it takes three arguments, (Lookup, String,
 * MethodType), and no body handle.
 */
private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, bootstrapInitArgs());
    }

private static Class<?>[] bootstrapInitArgs() {
        return new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    }

private static MethodType initDataType() {
        return MethodType.methodType(Object.class, initDataArgs());
    }

private static Class<?>[] initDataArgs() {
        return new Class<?>[]{Settings$System$7.class};
    }

    // Lazily linked call sites and handles; each cell keeps either its value or the linkage error.
    private static final class Linkage {
        /**
         * Seven cells shared by all instances: 0 constructor site, 1 bootstrap, 2 constructor
         * body, 3 validate site, 4 validate body, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first result stored in a cell wins.
        static Linkage keep(int cell, Object value, LinkageError error) {
            // When another thread stored first, the compareAndSet fails and the re-read returns
            // that thread's result, so every caller uses one value or error per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on each access instead of retrying the lookup.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected MethodType. A target of any other type would make
                // the later invokeExact fail, so it is rejected here.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first. It invokes the
         * bootstrap and passes the result through an identity handle for the class in
         * arguments[2], converting it to that type. A failed conversion surfaces as
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception maps by kind, defaulting
         * to IncompatibleClassChangeError; for example, NoSuchMethodException("m") becomes
         * NoSuchMethodError("m").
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
            // The cause is the original cause when there is one, else the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchanged without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as an unchecked type at each call, so callers can write throw pass(t)
            // without a throws clause; the declared return value is never produced.
            throw (T) thrown;
        }
    }

}
