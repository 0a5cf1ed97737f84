/*
 * An AndroidException subclass whose two constructors and rethrowAsRuntimeException run their
 * bodies through lazily linked CallSites instead of direct calls. Each entry point calls a static
 * *Site helper. On first use, that helper gets a CallSite from InvokeDynamicSupport's bootstrap or
 * bootstrapInit, caches it in a static Linkage cell, and then invokes its target with invokeExact.
 * The private $$robo$$ methods hold the bodies and go to bootstrap as findSpecial handles. Every
 * constructor fills __robo_data__ through the initializing site before running its own constructor
 * site. Link failures are cached per slot and rethrown on later calls.
 */
package android.os;

import android.util.AndroidException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteException
extends AndroidException
implements ShadowedObject {
    /**
     * Set from the initializing call site. $$robo$init writes it only while it is null, and it is
     * transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_os_RemoteException$__constructor__() {
    }

    /**
     * The message is not used here, because the public constructor has already passed it to
     * AndroidException through super(string).
     */
    private void $$robo$$android_os_RemoteException$__constructor__(String string) {
    }

    /**
     * Never returns normally: it always throws a new RuntimeException with this exception as the
     * cause. The declared return type allows the call to appear after throw.
     */
    private final RuntimeException $$robo$$android_os_RemoteException$rethrowAsRuntimeException() {
        throw new RuntimeException(this);
    }

    /**
     * The implicit super() runs first, then the initializing site, then the slot 0 constructor
     * site.
     */
    public RemoteException() {
        this.$$robo$init();
        RemoteException.constructorSite(this);
    }

    private void __constructor__() {
        this.$$robo$$android_os_RemoteException$__constructor__();
    }

    /**
     * super(string) sets the message before $$robo$init and the String constructor site run.
     */
    public RemoteException(String string) {
        super(string);
        this.$$robo$init();
        RemoteException.messageConstructorSite(this, string);
    }

    /**
     * Runs the String constructor body directly, bypassing the slot 3 call site.
     */
    private void __constructor__(String string) {
        this.$$robo$$android_os_RemoteException$__constructor__(string);
    }

    public RuntimeException rethrowAsRuntimeException() {
        // Whether this returns or throws depends on the target linked in slot 5. The private body
        // throws without returning.
        return RemoteException.rethrowSite(this);
    }

    @Override
    protected void $$robo$init() {
        // Later calls keep the first initializing result, because the site is only called while
        // the field is null.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = RemoteException.initializingSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 caches the no-argument "__constructor__" site, typed (RemoteException)void. If
     * linking fails, the LinkageError is stored in slot 0 and rethrown by get() on every later
     * construction.
     */
    private static void constructorSite(RemoteException remoteException) {
        Linkage linkage;
        Linkage linkage2 = linkage = Linkage.cells.get(0);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(RemoteException.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", RemoteException.constructorSiteType(), RemoteException.constructorHandle(), 0), null);
            }
            catch (LinkageError original) {
                linkage = Linkage.keep(0, null, original);
            }
        }
        // invokeExact needs the call's types to equal constructorSiteType() exactly. pass lets any
        // throwable from the target escape unchecked.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(remoteException);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches InvokeDynamicSupport.bootstrap, which is shared by the two constructor sites
     * and the rethrow site. A failed lookup is turned into a LinkageError by failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage;
        Linkage linkage2 = linkage = Linkage.cells.get(1);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", RemoteException.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError original) {
                linkage = Linkage.keep(1, null, original);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches the Linkage.site arguments after the handle: lookup, name, site type, body
        // handle and the int 0.
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] classArray = new Class[]{RemoteException.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Slot 2 caches the no-argument private constructor body. findSpecial with this class as
     * caller avoids virtual dispatch, and the handle type becomes (RemoteException)void.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage;
        Linkage linkage2 = linkage = Linkage.cells.get(2);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteException.class, "$$robo$$android_os_RemoteException$__constructor__", RemoteException.constructorType(), RemoteException.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError original) {
                linkage = Linkage.keep(2, null, original);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType constructorType() {
        Class<?>[] classArray = new Class[]{};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Slot 3 uses the same name "__constructor__" as slot 0. It is told apart by its own cell and
     * by the site type (RemoteException, String)void.
     */
    private static void messageConstructorSite(RemoteException remoteException, String string) {
        Linkage linkage;
        Linkage linkage2 = linkage = Linkage.cells.get(3);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(RemoteException.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", RemoteException.messageConstructorSiteType(), RemoteException.messageConstructorHandle(), 0), null);
            }
            catch (LinkageError original) {
                linkage = Linkage.keep(3, null, original);
            }
        }
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(remoteException, string);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType messageConstructorSiteType() {
        Class<?>[] classArray = new Class[]{RemoteException.class, String.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Slot 4 caches the String overload of the private constructor body. Of the two same-named
     * bodies, findSpecial picks the one matching messageConstructorType().
     */
    private static MethodHandle messageConstructorHandle() {
        Linkage linkage;
        Linkage linkage2 = linkage = Linkage.cells.get(4);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteException.class, "$$robo$$android_os_RemoteException$__constructor__", RemoteException.messageConstructorType(), RemoteException.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError original) {
                linkage = Linkage.keep(4, null, original);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType messageConstructorType() {
        Class<?>[] classArray = new Class[]{String.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Slot 5 caches the "rethrowAsRuntimeException" site, typed (RemoteException)RuntimeException,
     * with rethrowHandle as its body.
     */
    private static RuntimeException rethrowSite(RemoteException remoteException) {
        Linkage linkage;
        Linkage linkage2 = linkage = Linkage.cells.get(5);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(RemoteException.bootstrapHandle(), MethodHandles.lookup(), "rethrowAsRuntimeException", RemoteException.rethrowSiteType(), RemoteException.rethrowHandle(), 0), null);
            }
            catch (LinkageError original) {
                linkage = Linkage.keep(5, null, original);
            }
        }
        try {
            // The cast to RuntimeException is what makes the call's type match the site type for
            // invokeExact.
            RuntimeException runtimeException = (RuntimeException)((CallSite)linkage.get()).getTarget().invokeExact(remoteException);
            return runtimeException;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType rethrowSiteType() {
        Class<?>[] classArray = new Class[]{RemoteException.class};
        return MethodType.methodType(RuntimeException.class, classArray);
    }

    /**
     * Slot 6 caches the private rethrow body, looked up as ()RuntimeException plus the receiver.
     */
    private static MethodHandle rethrowHandle() {
        Linkage linkage;
        Linkage linkage2 = linkage = Linkage.cells.get(6);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(RemoteException.class, "$$robo$$android_os_RemoteException$rethrowAsRuntimeException", RemoteException.rethrowType(), RemoteException.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError original) {
                linkage = Linkage.keep(6, null, original);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType rethrowType() {
        Class<?>[] classArray = new Class[]{};
        return MethodType.methodType(RuntimeException.class, classArray);
    }

    /**
     * Slot 7 is linked with bootstrapInit, taking only the lookup, the name "initializing" and
     * (RemoteException)Object. No body handle is given, so the object comes entirely from the
     * linked target.
     */
    private static Object initializingSite(RemoteException remoteException) {
        Linkage linkage;
        Linkage linkage2 = linkage = Linkage.cells.get(7);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(RemoteException.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", RemoteException.initializingType()), null);
            }
            catch (LinkageError original) {
                linkage = Linkage.keep(7, null, original);
            }
        }
        try {
            CallSite callSite = (CallSite)linkage.get();
            MethodHandle methodHandle = callSite.getTarget();
            Object object2 = (Object)methodHandle.invokeExact(remoteException);
            return object2;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 8 caches InvokeDynamicSupport.bootstrapInit, and only the initializing site uses it.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage;
        Linkage linkage2 = linkage = Linkage.cells.get(8);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", RemoteException.bootstrapInitType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError original) {
                linkage = Linkage.keep(8, null, original);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Three parameters, matching the lookup, name and type that initializingSite passes.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType initializingType() {
        Class<?>[] classArray = new Class[]{RemoteException.class};
        return MethodType.methodType(Object.class, classArray);
    }

    // Lazily linked call sites and handles, one cell per slot; a linkage failure is cached and rethrown.
    private static final class Linkage {
        /**
         * Nine static slots, 0 to 8, one for each site or handle above. They are linked once and
         * shared by every RemoteException instance.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);
        final Object value;
        final LinkageError error;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage keep(int n, Object object, LinkageError linkageError) {
            // Only the first Linkage stored into an empty slot stays. A thread that loses the race
            // returns the winner's value, not its own.
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            // A cached link error is thrown again, as the same object, on every later call.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * objectArray[2] is the expected site type. A result that is not a CallSite, or whose
         * target type is not equal to it, causes an exception that the catch below wraps.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Only accepts a bootstrap that has at least two parameters with Lookup first. The
         * bootstrap's result is converted to the class in objectArray[2] through an identity
         * handle.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the error type follows the exception:
         * IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError.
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
            // Uses the exception's own cause when one exists, and otherwise the exception itself,
            // as the cause of the new error.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Because T is erased, the original throwable is thrown unchanged, even a checked one.
            // The RuntimeException return type lets callers write throw pass(...).
            throw (T) throwable;
        }
    }
}
