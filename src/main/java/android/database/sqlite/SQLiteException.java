/*
 * Builds SQLiteException objects and routes each of its three constructors through method-handle
 * call sites that Robolectric's InvokeDynamicSupport links at run time. Each public constructor
 * first runs the SQLException super constructor, then fills __robo_data__ once through initData,
 * then calls a static helper that links a call site and invokes it. Each call site targets the
 * matching private body method for that argument list. Every link is made on first use and stored
 * in one slot of Linkage.cells, so later constructions reuse it. A link that failed stores its
 * error, which is rethrown each time.
 */
package android.database.sqlite;

import android.database.SQLException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SQLiteException extends SQLException implements ShadowedObject {
    private void $$robo$$android_database_sqlite_SQLiteException$__constructor__() {}
    private void $$robo$$android_database_sqlite_SQLiteException$__constructor__(java.lang.String message) {}
    private void $$robo$$android_database_sqlite_SQLiteException$__constructor__(java.lang.String message, java.lang.Throwable cause) {}
    private void __constructor__() { $$robo$$android_database_sqlite_SQLiteException$__constructor__(); }
    /**
     * The order is super first, then $$robo$init, then the linked call, so __robo_data__ is
     * already set when the call site target receives this instance; the other two constructors
     * keep the same order.
     */
    public SQLiteException() { super(); $$robo$init(); callConstructor(this); }
    private void __constructor__(java.lang.String message) { $$robo$$android_database_sqlite_SQLiteException$__constructor__(message); }
    public SQLiteException(java.lang.String message) { super(message); $$robo$init(); callConstructorWithMessage(this, message); }
    private void __constructor__(java.lang.String message, java.lang.Throwable cause) { $$robo$$android_database_sqlite_SQLiteException$__constructor__(message, cause); }
    public SQLiteException(java.lang.String message, java.lang.Throwable cause) { super(message, cause); $$robo$init(); callConstructorWithMessageAndCause(this, message, cause); }
    /**
     * The null check makes a second call a no-op, so the data object is created at most once per
     * instance even if this runs from both a superclass and a subclass constructor.
     */
    protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initData(this); } }
    public java.lang.Object $$robo$getData() { return __robo_data__; }
    /**
     * Holds what the initializing call site returned; it is transient, so Java serialization of
     * the exception leaves it out.
     */
    public transient Object __robo_data__;
    /**
     * Links slot 0 on first use by running the bootstrap handle with the lookup, the name
     * "__constructor__", the expected type (SQLiteException)void, the no-argument body handle and
     * the int 0; every later call reads the stored link.
     */
    private static void callConstructor(SQLiteException self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            // Only a LinkageError is caught here, because Linkage.site turns every other failure
            // into a BootstrapMethodError, which is a LinkageError; storing it means later
            // constructions rethrow the same error without trying to link again.
            try { linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", exceptionType(), noArgConstructorHandle(), 0), null); }
            catch (LinkageError error) { linked = Linkage.keep(0, null, error); }
        }
        // invokeExact needs the static types (SQLiteException)void to match the target exactly,
        // which Linkage.site already checked at link time.
        try { ((CallSite) linked.get()).getTarget().invokeExact(self); }
        catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }
    /**
     * Slot 1 holds the static InvokeDynamicSupport.bootstrap handle; all three constructor helpers
     * share it, so it is looked up once per class.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try { linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); }
            catch (ReflectiveOperationException error) { linked = Linkage.keep(1, null, Linkage.failure(error)); }
            catch (LinkageError error) { linked = Linkage.keep(1, null, error); }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() { Class<?>[] arguments = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class }; return MethodType.methodType(CallSite.class, arguments); }
    private static MethodType exceptionType() { Class<?>[] arguments = new Class<?>[] { SQLiteException.class }; return MethodType.methodType(void.class, arguments); }
    /**
     * findSpecial with SQLiteException as the special caller binds the private body method
     * directly, with no virtual dispatch. The receiver becomes the first parameter: noArgType ()
     * void turns into (SQLiteException)void, matching exceptionType.
     */
    private static MethodHandle noArgConstructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try { linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SQLiteException.class, "$$robo$$android_database_sqlite_SQLiteException$__constructor__", noArgType(), SQLiteException.class), null); }
            catch (ReflectiveOperationException error) { linked = Linkage.keep(2, null, Linkage.failure(error)); }
            catch (LinkageError error) { linked = Linkage.keep(2, null, error); }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType noArgType() { Class<?>[] arguments = new Class<?>[] {}; return MethodType.methodType(void.class, arguments); }
    /**
     * Same linking as callConstructor but in slots 3 and 4, with type
     * (SQLiteException,String)void; the message goes to the linked target after super(message) has
     * already stored it.
     */
    private static void callConstructorWithMessage(SQLiteException self, String message) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try { linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", messageConstructorType(), messageConstructorHandle(), 0), null); }
            catch (LinkageError error) { linked = Linkage.keep(3, null, error); }
        }
        try { ((CallSite) linked.get()).getTarget().invokeExact(self, message); }
        catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }
    private static MethodType messageConstructorType() { Class<?>[] arguments = new Class<?>[] { SQLiteException.class, String.class }; return MethodType.methodType(void.class, arguments); }
    /**
     * messageType (String)void plus the receiver gives (SQLiteException,String)void, which must
     * equal messageConstructorType or Linkage.site rejects the site.
     */
    private static MethodHandle messageConstructorHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try { linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SQLiteException.class, "$$robo$$android_database_sqlite_SQLiteException$__constructor__", messageType(), SQLiteException.class), null); }
            catch (ReflectiveOperationException error) { linked = Linkage.keep(4, null, Linkage.failure(error)); }
            catch (LinkageError error) { linked = Linkage.keep(4, null, error); }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType messageType() { Class<?>[] arguments = new Class<?>[] { String.class }; return MethodType.methodType(void.class, arguments); }
    /**
     * Uses slots 5 and 6 for the (SQLiteException,String,Throwable)void form; a null cause passes
     * through unchanged, since invokeExact does not check argument values.
     */
    private static void callConstructorWithMessageAndCause(SQLiteException self, String message, Throwable cause) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try { linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", messageCauseConstructorType(), messageCauseConstructorHandle(), 0), null); }
            catch (LinkageError error) { linked = Linkage.keep(5, null, error); }
        }
        try { ((CallSite) linked.get()).getTarget().invokeExact(self, message, cause); }
        catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }
    private static MethodType messageCauseConstructorType() { Class<?>[] arguments = new Class<?>[] { SQLiteException.class, String.class, Throwable.class }; return MethodType.methodType(void.class, arguments); }
    private static MethodHandle messageCauseConstructorHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try { linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(SQLiteException.class, "$$robo$$android_database_sqlite_SQLiteException$__constructor__", messageCauseType(), SQLiteException.class), null); }
            catch (ReflectiveOperationException error) { linked = Linkage.keep(6, null, Linkage.failure(error)); }
            catch (LinkageError error) { linked = Linkage.keep(6, null, error); }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType messageCauseType() { Class<?>[] arguments = new Class<?>[] { String.class, Throwable.class }; return MethodType.methodType(void.class, arguments); }
    /**
     * Links slot 7 through bootstrapInit with the name "initializing" and type
     * (SQLiteException)Object, passing no extra bootstrap arguments, and returns whatever the
     * target produces for this instance.
     */
    private static Object initData(SQLiteException self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try { linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initDataType()), null); }
            catch (LinkageError error) { linked = Linkage.keep(7, null, error); }
        }
        try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self); }
        catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }
    /**
     * Slot 8 caches the bootstrapInit handle, whose type is (Lookup,String,MethodType)CallSite as
     * given by bootstrapInitType.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try { linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null); }
            catch (ReflectiveOperationException error) { linked = Linkage.keep(8, null, Linkage.failure(error)); }
            catch (LinkageError error) { linked = Linkage.keep(8, null, error); }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapInitType() { Class<?>[] arguments = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(CallSite.class, arguments); }
    private static MethodType initDataType() { Class<?>[] arguments = new Class<?>[] { SQLiteException.class }; return MethodType.methodType(Object.class, arguments); }
    // Lazily linked call sites and method handles, one cell per link; a failed link keeps its error.
    private static final class Linkage {
        /**
         * Nine slots, one per link. Slots 0, 3 and 5 hold the constructor call sites, and 1 holds
         * the bootstrap handle. Slots 2, 4 and 6 hold the body handles, 7 holds the init call site
         * and 8 the bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet only fills an empty slot. If two threads link at once, both go on with
         * whichever result was stored first, and the loser's result is dropped.
         */
        static Linkage keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new Linkage(value, error)); return cells.get(index); }
        /**
         * A stored error is thrown on every read, so one failed link makes every later use of that
         * slot fail the same way.
         */
        Object get() { if (error != null) { throw error; } return value; }
        /**
         * Runs a bootstrap method and checks that it returned a CallSite whose target type equals
         * the requested type. Any Error passes through unchanged, and any other Throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object candidate=handle.invokeWithArguments(arguments);
                if (!(candidate instanceof CallSite)) { throw new ClassCastException(); }
                // arguments[2] is the MethodType requested by the caller, because arguments are
                // ordered lookup, name, type and then any extra values.
                if (!((CallSite) candidate).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }
                return candidate;
            }
            catch (Error error) { throw error; }
            catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
        }
        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            }
            catch (Error error) { throw error; }
            catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
        }
        /**
         * Maps a reflective lookup failure to the matching LinkageError. A LinkageError cause is
         * returned as is. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) { return (LinkageError) failure.getCause(); }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) { error = new IllegalAccessError(failure.getMessage()); }
            if (failure instanceof NoSuchMethodException) { error = new NoSuchMethodError(failure.getMessage()); }
            if (failure instanceof NoSuchFieldException) { error = new NoSuchFieldError(failure.getMessage()); }
            // The new error's cause is the exception's own cause when there is one, and otherwise
            // the exception itself, so the lookup detail is kept.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }
        /**
         * T is inferred as RuntimeException at each call, so checked throwables from invokeExact
         * are rethrown unwrapped. The declared return type lets callers write throw
         * Linkage.pass(...) so the catch block ends in a throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
    }
}
