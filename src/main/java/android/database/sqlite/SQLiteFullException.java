/*
 * Builds SQLiteFullException objects through two constructors, each linked at run time to its
 * private body method by Robolectric's InvokeDynamicSupport. The same steps as its superclass
 * apply: super constructor, one-time __robo_data__ setup through initData, then a call through a
 * lazily linked call site. The links live in this class's own Linkage.cells, which is separate
 * from the superclass's. A failed link keeps its error for every later use.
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

public class SQLiteFullException extends SQLiteException implements ShadowedObject {
    private void $$robo$$android_database_sqlite_SQLiteFullException$__constructor__() {}
    private void $$robo$$android_database_sqlite_SQLiteFullException$__constructor__(java.lang.String message) {}
    private void __constructor__() { $$robo$$android_database_sqlite_SQLiteFullException$__constructor__(); }
    /**
     * super() runs the SQLiteException constructor, whose $$robo$init call dispatches to the
     * override below and already fills this class's __robo_data__. The explicit call that follows
     * then finds it set and does nothing.
     */
    public SQLiteFullException() { super(); $$robo$init(); callConstructor(this); }
    private void __constructor__(java.lang.String message) { $$robo$$android_database_sqlite_SQLiteFullException$__constructor__(message); }
    public SQLiteFullException(java.lang.String message) { super(message); $$robo$init(); callConstructorWithMessage(this, message); }
    /**
     * The override uses this class's own field, so initData links to the
     * (SQLiteFullException)Object type rather than the superclass's type.
     */
    protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initData(this); } }
    public java.lang.Object $$robo$getData() { return __robo_data__; }
    /**
     * Has no initializer, so the value stored during the super constructor is not reset when this
     * class's field setup runs afterwards.
     */
    public transient Object __robo_data__;
    /**
     * Slot 0 stores the no-argument call site, built from the bootstrap handle, the name
     * "__constructor__", the type (SQLiteFullException)void, the body handle and the int 0; only a
     * LinkageError can come out of Linkage.site.
     */
    private static void callConstructor(SQLiteFullException self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try { linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", exceptionType(), noArgConstructorHandle(), 0), null); }
            catch (LinkageError error) { linked = Linkage.keep(0, null, error); }
        }
        // The invokeExact types must be exactly (SQLiteFullException)void; Linkage.site compared
        // the target type when linking.
        try { ((CallSite) linked.get()).getTarget().invokeExact(self); }
        catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }
    /**
     * Slot 1 caches the bootstrap handle for both constructor helpers, and a failed lookup is
     * stored there too.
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
    private static MethodType exceptionType() { Class<?>[] arguments = new Class<?>[] { SQLiteFullException.class }; return MethodType.methodType(void.class, arguments); }
    /**
     * findSpecial binds this class's private body method, so the superclass's method of the same
     * shape is never chosen; the empty parameter list plus the receiver gives
     * (SQLiteFullException)void.
     */
    private static MethodHandle noArgConstructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try { linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SQLiteFullException.class, "$$robo$$android_database_sqlite_SQLiteFullException$__constructor__", noArgType(), SQLiteFullException.class), null); }
            catch (ReflectiveOperationException error) { linked = Linkage.keep(2, null, Linkage.failure(error)); }
            catch (LinkageError error) { linked = Linkage.keep(2, null, error); }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType noArgType() { Class<?>[] arguments = new Class<?>[] {}; return MethodType.methodType(void.class, arguments); }
    /**
     * Slots 3 and 4 hold the message form, (SQLiteFullException,String)void; the message is passed
     * on exactly as the caller gave it, null included.
     */
    private static void callConstructorWithMessage(SQLiteFullException self, String message) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try { linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", messageConstructorType(), messageConstructorHandle(), 0), null); }
            catch (LinkageError error) { linked = Linkage.keep(3, null, error); }
        }
        try { ((CallSite) linked.get()).getTarget().invokeExact(self, message); }
        catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }
    private static MethodType messageConstructorType() { Class<?>[] arguments = new Class<?>[] { SQLiteFullException.class, String.class }; return MethodType.methodType(void.class, arguments); }
    private static MethodHandle messageConstructorHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try { linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SQLiteFullException.class, "$$robo$$android_database_sqlite_SQLiteFullException$__constructor__", messageType(), SQLiteFullException.class), null); }
            catch (ReflectiveOperationException error) { linked = Linkage.keep(4, null, Linkage.failure(error)); }
            catch (LinkageError error) { linked = Linkage.keep(4, null, error); }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType messageType() { Class<?>[] arguments = new Class<?>[] { String.class }; return MethodType.methodType(void.class, arguments); }
    /**
     * Slot 5 is the init call site and slot 6 the bootstrapInit handle; the result becomes
     * __robo_data__ in $$robo$init.
     */
    private static Object initData(SQLiteFullException self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try { linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initDataType()), null); }
            catch (LinkageError error) { linked = Linkage.keep(5, null, error); }
        }
        try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self); }
        catch (Throwable throwable) { throw Linkage.pass(throwable); }
    }
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try { linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null); }
            catch (ReflectiveOperationException error) { linked = Linkage.keep(6, null, Linkage.failure(error)); }
            catch (LinkageError error) { linked = Linkage.keep(6, null, error); }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapInitType() { Class<?>[] arguments = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(CallSite.class, arguments); }
    private static MethodType initDataType() { Class<?>[] arguments = new Class<?>[] { SQLiteFullException.class }; return MethodType.methodType(Object.class, arguments); }
    // Lazily linked call sites and method handles, one cell per link; a failed link keeps its error.
    private static final class Linkage {
        /**
         * Seven slots, one for each link this class makes, indexed 0 to 6 by the helpers above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * The first value stored wins, so every thread reads the same link or the same failure.
         */
        static Linkage keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new Linkage(value, error)); return cells.get(index); }
        Object get() { if (error != null) { throw error; } return value; }
        /**
         * arguments[2] is the requested MethodType, so a bootstrap that returns a call site of
         * another shape fails here with WrongMethodTypeException, wrapped as BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object candidate=handle.invokeWithArguments(arguments);
                if (!(candidate instanceof CallSite)) { throw new ClassCastException(); }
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
         * A reflective failure whose cause is a LinkageError is returned directly. Otherwise the
         * exception type picks the error, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) { return (LinkageError) failure.getCause(); }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) { error = new IllegalAccessError(failure.getMessage()); }
            if (failure instanceof NoSuchMethodException) { error = new NoSuchMethodError(failure.getMessage()); }
            if (failure instanceof NoSuchFieldException) { error = new NoSuchFieldError(failure.getMessage()); }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }
        /**
         * Rethrows any Throwable unchanged, checked or not, while callers still write throw at the
         * call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
    }
}
