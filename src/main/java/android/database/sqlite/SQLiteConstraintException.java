/*
 * Builds a SQLiteException subtype whose two constructors, with and without a message, each set up
 * per-instance data through an init call site. Each constructor then invokes a "__constructor__"
 * call site bootstrapped by Robolectric's InvokeDynamicSupport. Each such site targets a private,
 * empty $$robo$$ method through a findSpecial handle, so construction here does the superclass
 * constructor and the init step. Sites and handles are linked on first use and kept in seven
 * static Linkage cells shared by all instances. The first stored value or error is reused from
 * then on.
 */
package android.database.sqlite;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SQLiteConstraintException
extends SQLiteException
implements ShadowedObject {
    /**
     * Holds what the init site returned; set only while still null and returned by $$robo$getData.
     */
    public transient Object __robo_data__;

    /**
     * The message constructor's site uses cell 3, with its target handle in cell 4. It is invoked
     * with the receiver and message, matching constructorMessageType.
     */
    private static void constructMessageSite(SQLiteConstraintException constructorTarget, String message) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(SQLiteConstraintException.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", SQLiteConstraintException.constructorMessageType(), SQLiteConstraintException.constructorMessageHandle(), 0);
                linkage = Linkage.keep(3, callSite, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(constructorTarget, message);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 is shared by both constructor sites. A lookup failure is cached as a LinkageError and
     * rethrown to every later caller.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", SQLiteConstraintException.bootstrapType());
                linkage = Linkage.keep(1, methodHandle, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Five parameters match the five site arguments: lookup, name, site type, target handle and
     * the int 0.
     */
    private static MethodType bootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, classArray);
    }

    /**
     * Site type for the no-arg constructor: only the receiver, returning void.
     */
    private static MethodType constructorType() {
        Class[] classArray = new Class[]{SQLiteConstraintException.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * super(message) must come first by language rule; $$robo$init then sets __robo_data__ before
     * the constructor site is invoked.
     */
    public SQLiteConstraintException(String message) {
        super(message);
        this.$$robo$init();
        SQLiteConstraintException.constructMessageSite(this, message);
    }

    /**
     * Links cell 5 through the bootstrapInit handle once, then passes this instance to the site's
     * target and returns its result.
     */
    private static Object initSite(SQLiteConstraintException constructorTarget) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(SQLiteConstraintException.initBootstrapHandle(), MethodHandles.lookup(), "initializing", SQLiteConstraintException.initType());
                linkage = Linkage.keep(5, callSite, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            // The (Object) cast makes the symbolic type (SQLiteConstraintException)Object, which
            // invokeExact requires to equal initType.
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(constructorTarget);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 6; a reflective failure is turned into a LinkageError by failure so it can be cached
     * like any other link error.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", SQLiteConstraintException.initBootstrapType());
                linkage = Linkage.keep(6, methodHandle, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Three parameters match what initSite passes: lookup, name and site type.
     */
    private static MethodType initBootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType initType() {
        Class[] classArray = new Class[]{SQLiteConstraintException.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * The no-arg site uses cell 0, with its target handle in cell 2, and is invoked with the
     * receiver alone.
     */
    private static void constructSite(SQLiteConstraintException constructorTarget) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(SQLiteConstraintException.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", SQLiteConstraintException.constructorType(), SQLiteConstraintException.constructorHandle(), 0);
                linkage = Linkage.keep(0, callSite, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(constructorTarget);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * findSpecial prepends the receiver, so superConstructorType's ()void becomes
     * (SQLiteConstraintException)void, which equals constructorType as Linkage.site requires.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(SQLiteConstraintException.class, "$$robo$$android_database_sqlite_SQLiteConstraintException$__constructor__", SQLiteConstraintException.superConstructorType(), SQLiteConstraintException.class);
                linkage = Linkage.keep(2, methodHandle, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType superConstructorType() {
        Class[] classArray = new Class[]{};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Names the same method as constructorHandle; the (String)void type picks the message
     * overload, and with the receiver prepended it becomes (SQLiteConstraintException,
     * String)void, matching constructorMessageType.
     */
    private static MethodHandle constructorMessageHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(SQLiteConstraintException.class, "$$robo$$android_database_sqlite_SQLiteConstraintException$__constructor__", SQLiteConstraintException.superMessageConstructorType(), SQLiteConstraintException.class);
                linkage = Linkage.keep(4, methodHandle, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType superMessageConstructorType() {
        Class[] classArray = new Class[]{String.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Implicitly runs SQLiteException's no-arg constructor first, then the same init and site
     * steps as the message constructor, using cells 0 and 2 instead of 3 and 4.
     */
    public SQLiteConstraintException() {
        this.$$robo$init();
        SQLiteConstraintException.constructSite(this);
    }

    private static MethodType constructorMessageType() {
        Class[] classArray = new Class[]{SQLiteConstraintException.class, String.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Both __constructor__ overloads call their $$robo$$ counterparts directly, without going
     * through a call site.
     */
    private void __constructor__() {
        this.$$robo$$android_database_sqlite_SQLiteConstraintException$__constructor__();
    }

    /**
     * This and the String overload below are the empty targets of the two constructor sites.
     */
    private void $$robo$$android_database_sqlite_SQLiteConstraintException$__constructor__() {
    }

    private void __constructor__(String message) {
        this.$$robo$$android_database_sqlite_SQLiteConstraintException$__constructor__(message);
    }

    private void $$robo$$android_database_sqlite_SQLiteConstraintException$__constructor__(String message) {
    }

    /**
     * Overrides the superclass hook. The null check means the init site's data is stored once per
     * instance even if the hook is reached more than once during construction.
     */
    @Override
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = SQLiteConstraintException.initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Lazily linked call sites and handles, one cell each; the first stored result wins.
    private static final class Linkage {
        final LinkageError error;
        final Object value;
        /**
         * Cells: 0 no-arg site, 1 bootstrap handle, 2 no-arg handle, 3 message site, 4 message
         * handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Stores only into an empty cell; the re-read returns the winner, so racing threads
            // share one site or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is thrown on every use, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        // Rethrows the throwable unchanged, checked or not.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The RuntimeException return type lets callers write throw pass(t); the unchecked
            // cast lets checked throwables escape without a throws clause.
            throw (T)throwable;
        }

        /**
         * Invokes the bootstrap with lookup, name, site type and extras, then checks that the
         * result is a CallSite whose target type equals arguments[2]. Errors pass through; any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and at least two parameters, then
         * converts its result to the class in arguments[2] through an identity handle. A mismatch
         * is wrapped as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                Class<?> type = (Class<?>)arguments[2];
                Object value = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity(type).invoke(value);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns a LinkageError cause as it is; otherwise picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, defaulting to
         * IncompatibleClassChangeError. For example, an IllegalAccessException with no cause gives
         * an IllegalAccessError caused by that exception.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // Attaches the underlying cause when there is one, otherwise the reflective exception
            // itself.
            Throwable cause = reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause();
            linkageError.initCause(cause);
            return linkageError;
        }
    }
}
