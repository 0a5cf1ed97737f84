/*
 * Cancels a pending connection wait when its cancellation signal fires. onCancel takes the pool's
 * lock and asks the pool to cancel the waiter, but only if the waiter's nonce still matches the
 * one captured at construction. Both construction and onCancel go through call sites built by
 * Robolectric's InvokeDynamicSupport, which reach private $$robo$$ methods through findSpecial
 * handles. Each site, bootstrap handle and target handle is linked lazily on first use and cached
 * in one of seven static Linkage cells shared by all instances. Later calls then reuse that site
 * or rethrow that same linkage error.
 */
package android.database.sqlite;

import android.os.CancellationSignal;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SQLiteConnectionPool$1
implements CancellationSignal.OnCancelListener,
ShadowedObject {
    /**
     * The waiter this listener may cancel; the onCancel body reads it again under the pool lock.
     */
    SQLiteConnectionPool.ConnectionWaiter waiter;
    /**
     * The waiter's nonce when this listener was made; if waiter.mNonce later differs, cancellation
     * does nothing.
     */
    int nonce;
    /**
     * Holds the init site's result, stored by $$robo$init only while still null and returned by
     * $$robo$getData; transient, so default Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * The pool that owns the waiter; its mLock guards both the nonce check and the cancel call.
     */
    SQLiteConnectionPool pool;

    /**
     * Links cell 5 through the bootstrapInit handle on the first call, then invokes the site's
     * target with this instance and returns its result as the instance data. A cached linkage
     * error is rethrown here on every call.
     */
    private static Object initSite(SQLiteConnectionPool$1 constructorTarget) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(SQLiteConnectionPool$1.initBootstrapHandle(), MethodHandles.lookup(), "initializing", SQLiteConnectionPool$1.initType());
                linkage = Linkage.keep(5, callSite, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            // The (Object) cast fixes the call's symbolic type to (SQLiteConnectionPool$1)Object,
            // which must equal initType exactly or invokeExact fails.
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(constructorTarget);
        }
        catch (Throwable throwable) {
            // pass never returns normally, so a throwable from the target, checked or not,
            // propagates unchanged.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit into cell 6; failure turns a
     * ReflectiveOperationException into a LinkageError so it can be cached and rethrown like any
     * other link error.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", SQLiteConnectionPool$1.initBootstrapType());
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
     * Matches the three arguments initSite hands to this bootstrap: lookup, name and site type.
     */
    private static MethodType initBootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType initType() {
        Class[] classArray = new Class[]{SQLiteConnectionPool$1.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * Links cell 0 using the shared bootstrap handle, the "__constructor__" name, constructorType
     * and the target handle in cell 2, then invokes the site with the receiver and the same three
     * constructor arguments.
     */
    private static void constructSite(SQLiteConnectionPool$1 constructorTarget, SQLiteConnectionPool pool, SQLiteConnectionPool.ConnectionWaiter waiter, int nonce) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(SQLiteConnectionPool$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", SQLiteConnectionPool$1.constructorType(), SQLiteConnectionPool$1.constructorHandle(), 0);
                linkage = Linkage.keep(0, callSite, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(constructorTarget, pool, waiter, nonce);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 is shared by the constructor and onCancel sites; threads racing here may each look
     * the handle up, but only the first stored result is ever used.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", SQLiteConnectionPool$1.bootstrapType());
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
     * Five parameters for the five site arguments: lookup, name, site type, target handle and the
     * int 0 that both callers pass.
     */
    private static MethodType bootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, classArray);
    }

    /**
     * Starts with the receiver, because the site is invoked with the instance as an explicit first
     * argument.
     */
    private static MethodType constructorType() {
        Class[] classArray = new Class[]{SQLiteConnectionPool$1.class, SQLiteConnectionPool.class, SQLiteConnectionPool.ConnectionWaiter.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * findSpecial, with this class as caller, binds the private $$robo$$ constructor method
     * without virtual dispatch and prepends the receiver. The handle type (pool, waiter, int)void
     * from superConstructorType thus becomes (SQLiteConnectionPool$1, pool, waiter, int)void,
     * equal to constructorType, which Linkage.site checks.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(SQLiteConnectionPool$1.class, "$$robo$$android_database_sqlite_SQLiteConnectionPool_1$__constructor__", SQLiteConnectionPool$1.superConstructorType(), SQLiteConnectionPool$1.class);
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
        Class[] classArray = new Class[]{SQLiteConnectionPool.class, SQLiteConnectionPool.ConnectionWaiter.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Works like constructSite, with the site in cell 3 and the target handle in cell 4.
     */
    private static void onCancelSite(SQLiteConnectionPool$1 constructorTarget) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                Object callSite = Linkage.site(SQLiteConnectionPool$1.bootstrapHandle(), MethodHandles.lookup(), "onCancel", SQLiteConnectionPool$1.onCancelSiteType(), SQLiteConnectionPool$1.onCancelHandle(), 0);
                linkage = Linkage.keep(3, callSite, null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(constructorTarget);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType onCancelSiteType() {
        Class[] classArray = new Class[]{SQLiteConnectionPool$1.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * onCancelType is ()void; findSpecial adds the receiver, giving the
     * (SQLiteConnectionPool$1)void that onCancelSiteType expects.
     */
    private static MethodHandle onCancelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(SQLiteConnectionPool$1.class, "$$robo$$android_database_sqlite_SQLiteConnectionPool_1$onCancel", SQLiteConnectionPool$1.onCancelType(), SQLiteConnectionPool$1.class);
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

    private static MethodType onCancelType() {
        Class[] classArray = new Class[]{};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Only sets up __robo_data__; pool, waiter and nonce keep their default values and the
     * constructor site is not run.
     */
    public SQLiteConnectionPool$1() {
        this.$$robo$init();
    }

    /**
     * Copies pool into a local so one object supplies the lock for the whole block.
     */
    private final void $$robo$$android_database_sqlite_SQLiteConnectionPool_1$onCancel() {
        SQLiteConnectionPool pool = this.pool;
        synchronized (pool.mLock) {
            // The comparison runs while holding mLock, so it and the cancel see one consistent
            // waiter state; for example, captured nonce 4 against a current mNonce of 5 skips the
            // cancel.
            if (this.waiter.mNonce == this.nonce) {
                this.pool.cancelConnectionWaiterLocked(this.waiter);
            }
            return;
        }
    }

    /**
     * Calls the $$robo$$ variant directly, without going through the call site.
     */
    private void __constructor__(SQLiteConnectionPool pool, SQLiteConnectionPool.ConnectionWaiter waiter, int nonce) {
        this.$$robo$$android_database_sqlite_SQLiteConnectionPool_1$__constructor__(pool, waiter, nonce);
    }

    /**
     * Target of constructorHandle; the body is empty, so the constructor site adds nothing beyond
     * the field assignments already done in the constructor.
     */
    private void $$robo$$android_database_sqlite_SQLiteConnectionPool_1$__constructor__(SQLiteConnectionPool pool, SQLiteConnectionPool.ConnectionWaiter waiter, int nonce) {
    }

    /**
     * Delegates to the onCancel site, which ends in the private locked body above.
     */
    @Override
    public void onCancel() {
        SQLiteConnectionPool$1.onCancelSite(this);
    }

    /**
     * Assigns the fields before $$robo$init and constructSite, so both receive a fully populated
     * instance.
     */
    SQLiteConnectionPool$1(SQLiteConnectionPool pool, SQLiteConnectionPool.ConnectionWaiter waiter, int nonce) {
        this.pool = pool;
        this.waiter = waiter;
        this.nonce = nonce;
        this.$$robo$init();
        SQLiteConnectionPool$1.constructSite(this, pool, waiter, nonce);
    }

    /**
     * The null check makes repeat calls no-ops; the init site runs again only if an earlier call
     * returned null.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = SQLiteConnectionPool$1.initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Lazily linked call sites and handles, one cell each; the first stored result wins.
    private static final class Linkage {
        final LinkageError error;
        final Object value;
        /**
         * Cells: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 onCancel site, 4
         * onCancel handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, and the re-read returns whichever Linkage
         * won, so threads racing on one cell all get the same site or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on every use, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        // Rethrows the throwable unchanged, checked or not.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The declared RuntimeException return lets callers write throw pass(t); the unchecked
            // cast lets a checked throwable escape without a throws clause.
            throw (T)throwable;
        }

        /**
         * arguments holds everything the bootstrap receives: lookup, name, site type, then any
         * extras. So arguments[2] is the expected type; for onCancel that is
         * (SQLiteConnectionPool$1)void.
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
                // Errors pass through as they are, so cached failures keep their own type.
                throw error;
            }
            catch (Throwable throwable) {
                // Any other throwable, including the ClassCastException and
                // WrongMethodTypeException above, becomes a BootstrapMethodError, a LinkageError
                // that callers can cache.
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters, the first a Lookup, and treats
         * arguments[2] as the result class. The bootstrap's result is then converted through an
         * identity handle of that class, so a value of the wrong type fails with a
         * ClassCastException wrapped as a BootstrapMethodError.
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
         * Maps a reflective lookup failure to the matching LinkageError. A LinkageError cause is
         * returned as it is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException become IllegalAccessError, NoSuchMethodError and NoSuchFieldError,
         * and anything else becomes IncompatibleClassChangeError. For example, a
         * NoSuchMethodException with no cause gives a NoSuchMethodError whose cause is that
         * exception.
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
            // The underlying cause is used when present, otherwise the exception itself.
            Throwable cause = reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause();
            linkageError.initCause(cause);
            return linkageError;
        }
    }
}
