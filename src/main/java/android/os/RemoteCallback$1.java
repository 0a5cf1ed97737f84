/*
 * Builds RemoteCallback objects from a Parcel and allocates RemoteCallback arrays, but every
 * constructor and public method reaches its body through a lazily linked CallSite rather than by a
 * direct call. Each entry point passes its receiver and arguments to a static *Site helper. On
 * first use, that helper asks InvokeDynamicSupport's bootstrap (or bootstrapInit) for a CallSite
 * and stores it in a Linkage cell, then invokes the site's target with invokeExact. The private
 * $$robo$$ methods hold the real bodies and go to bootstrap as findSpecial handles. The cells are
 * static and shared by all instances, so a site is linked once per class, and a link failure is
 * stored and rethrown on later calls.
 */
package android.os;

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
public class RemoteCallback$1
implements Parcelable.Creator<RemoteCallback>,
ShadowedObject {
    /**
     * Holds the object returned by the initializing call site. It is transient, so Java
     * serialization skips it, and $$robo$init writes it only while it is still null.
     */
    public transient Object __robo_data__;

    /**
     * Constructor body that the __constructor__ call site is bootstrapped with. It is empty for
     * this class.
     */
    private void $$robo$$android_os_RemoteCallback_1$__constructor__() {
    }

    /**
     * A null binder gives a null callback rather than a proxy. Otherwise
     * IRemoteCallback.Stub.asInterface wraps the binder, and a RemoteCallbackProxy wraps that
     * result.
     */
    private final RemoteCallback $$robo$$android_os_RemoteCallback_1$createFromParcel(Parcel parcel) {
        IBinder iBinder = parcel.readStrongBinder();
        RemoteCallback remoteCallback = iBinder != null ? new RemoteCallback.RemoteCallbackProxy(IRemoteCallback.Stub.asInterface(iBinder)) : null;
        return remoteCallback;
    }

    /**
     * Returns a new array of the requested length with every element null. A negative size throws
     * NegativeArraySizeException.
     */
    private final RemoteCallback[] $$robo$$android_os_RemoteCallback_1$newArray(int size) {
        return new RemoteCallback[size];
    }

    /**
     * Order matters here: __robo_data__ is filled through the initializing site before the
     * __constructor__ site is invoked for this instance.
     */
    RemoteCallback$1() {
        this.$$robo$init();
        RemoteCallback$1.constructorSite(this);
    }

    /**
     * Runs the empty constructor body directly, without going through slot 0's call site.
     */
    private void __constructor__() {
        this.$$robo$$android_os_RemoteCallback_1$__constructor__();
    }

    @Override
    public RemoteCallback createFromParcel(Parcel parcel) {
        // The result is whatever the linked call site's target returns for this instance and
        // parcel, not necessarily the private body's result.
        return createFromParcelSite(this, parcel);
    }

    @Override
    public RemoteCallback[] newArray(int size) {
        // Like createFromParcel, this goes through the slot 5 call site rather than the private
        // body.
        return newArraySite(this, size);
    }

    /**
     * Calls the initializing site only while __robo_data__ is null, so later calls keep the first
     * result.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = RemoteCallback$1.initializingSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 caches the CallSite named "__constructor__", typed (RemoteCallback$1)void,
     * bootstrapped with constructorHandle and a trailing 0. If linking throws a LinkageError, that
     * error is stored in slot 0, so later calls rethrow it from get() instead of linking again.
     */
    private static void constructorSite(RemoteCallback$1 self) {
        Linkage linkage;
        Linkage linkage2 = linkage = Linkage.cells.get(0);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(RemoteCallback$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", RemoteCallback$1.constructorSiteType(), RemoteCallback$1.constructorHandle(), 0), null);
            }
            catch (LinkageError original) {
                linkage = Linkage.keep(0, null, original);
            }
        }
        // invokeExact needs the call's static types to equal the target type exactly, which
        // Linkage.site checked against constructorSiteType(). Any throwable the target raises,
        // checked or not, escapes through pass.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(self);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches a handle to InvokeDynamicSupport.bootstrap, shared by the constructor,
     * createFromParcel and newArray sites. A ReflectiveOperationException from the lookup is
     * turned into a LinkageError by failure, and that error is cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage;
        Linkage linkage2 = linkage = Linkage.cells.get(1);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", RemoteCallback$1.bootstrapType()), null);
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
        // Matches the arguments each Linkage.site call passes after the bootstrap handle: lookup,
        // name, site type, body handle and an int, which is 0 at every site here.
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, classArray);
    }

    /**
     * The receiver is an explicit first parameter because the site is invoked statically with
     * self.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] classArray = new Class[]{RemoteCallback$1.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage;
        Linkage linkage2 = linkage = Linkage.cells.get(2);
        if (linkage2 == null) {
            try {
                // findSpecial with this class as the special caller binds the private body with no
                // virtual dispatch. The handle's type is (RemoteCallback$1)void, with the receiver
                // put before constructorType().
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteCallback$1.class, "$$robo$$android_os_RemoteCallback_1$__constructor__", RemoteCallback$1.constructorType(), RemoteCallback$1.class), null);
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

    /**
     * Has no parameters because findSpecial adds the receiver itself.
     */
    private static MethodType constructorType() {
        Class<?>[] classArray = new Class[]{};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * Slot 3 caches the "createFromParcel" site, typed (RemoteCallback$1, Parcel)RemoteCallback,
     * with createFromParcelHandle as the body handle.
     */
    private static RemoteCallback createFromParcelSite(RemoteCallback$1 self, Parcel parcel) {
        Linkage linkage;
        Linkage linkage2 = linkage = Linkage.cells.get(3);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(RemoteCallback$1.bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", RemoteCallback$1.createFromParcelSiteType(), RemoteCallback$1.createFromParcelHandle(), 0), null);
            }
            catch (LinkageError original) {
                linkage = Linkage.keep(3, null, original);
            }
        }
        try {
            CallSite callSite = (CallSite)linkage.get();
            MethodHandle methodHandle = callSite.getTarget();
            // The cast gives invokeExact the symbolic return type RemoteCallback. Without it, the
            // call's type would not match the site type and would throw WrongMethodTypeException.
            RemoteCallback remoteCallback = (RemoteCallback)methodHandle.invokeExact(self, parcel);
            return remoteCallback;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] classArray = new Class[]{RemoteCallback$1.class, Parcel.class};
        return MethodType.methodType(RemoteCallback.class, classArray);
    }

    /**
     * Slot 4 caches the private createFromParcel body, looked up as (Parcel)RemoteCallback. The
     * handle comes back typed (RemoteCallback$1, Parcel)RemoteCallback.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linkage;
        Linkage linkage2 = linkage = Linkage.cells.get(4);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteCallback$1.class, "$$robo$$android_os_RemoteCallback_1$createFromParcel", RemoteCallback$1.createFromParcelType(), RemoteCallback$1.class), null);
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

    private static MethodType createFromParcelType() {
        Class<?>[] classArray = new Class[]{Parcel.class};
        return MethodType.methodType(RemoteCallback.class, classArray);
    }

    /**
     * Slot 5 caches the "newArray" site. It is typed (RemoteCallback$1, int)RemoteCallback[], so
     * size is passed as a primitive int with no boxing.
     */
    private static RemoteCallback[] newArraySite(RemoteCallback$1 self, int size) {
        Linkage linkage;
        Linkage linkage2 = linkage = Linkage.cells.get(5);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(RemoteCallback$1.bootstrapHandle(), MethodHandles.lookup(), "newArray", RemoteCallback$1.newArraySiteType(), RemoteCallback$1.newArrayHandle(), 0), null);
            }
            catch (LinkageError original) {
                linkage = Linkage.keep(5, null, original);
            }
        }
        try {
            CallSite callSite = (CallSite)linkage.get();
            MethodHandle methodHandle = callSite.getTarget();
            // Both the array cast and the int argument are needed for invokeExact to match
            // newArraySiteType() exactly.
            RemoteCallback[] remoteCallbackArray = (RemoteCallback[])methodHandle.invokeExact(self, size);
            return remoteCallbackArray;
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] classArray = new Class[]{RemoteCallback$1.class, Integer.TYPE};
        return MethodType.methodType(RemoteCallback[].class, classArray);
    }

    /**
     * Slot 6 caches the private newArray body. Its type is the receiver followed by
     * newArrayType(), which gives the site type.
     */
    private static MethodHandle newArrayHandle() {
        Linkage linkage;
        Linkage linkage2 = linkage = Linkage.cells.get(6);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(RemoteCallback$1.class, "$$robo$$android_os_RemoteCallback_1$newArray", RemoteCallback$1.newArrayType(), RemoteCallback$1.class), null);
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

    private static MethodType newArrayType() {
        Class<?>[] classArray = new Class[]{Integer.TYPE};
        return MethodType.methodType(RemoteCallback[].class, classArray);
    }

    /**
     * Slot 7 links through bootstrapInit with just the lookup, the name "initializing" and the
     * type (RemoteCallback$1)Object. No body handle is passed, so the returned object comes wholly
     * from the linked target.
     */
    private static Object initializingSite(RemoteCallback$1 self) {
        Linkage linkage;
        Linkage linkage2 = linkage = Linkage.cells.get(7);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(RemoteCallback$1.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", RemoteCallback$1.initializingType()), null);
            }
            catch (LinkageError original) {
                linkage = Linkage.keep(7, null, original);
            }
        }
        try {
            CallSite callSite = (CallSite)linkage.get();
            MethodHandle methodHandle = callSite.getTarget();
            return (Object)methodHandle.invokeExact(self);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 8 caches a handle to InvokeDynamicSupport.bootstrapInit. It is used only by the
     * initializing site.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage;
        Linkage linkage2 = linkage = Linkage.cells.get(8);
        if (linkage2 == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", RemoteCallback$1.bootstrapInitType()), null);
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
     * Matches the three arguments initializingSite hands Linkage.site: lookup, name and type.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType initializingType() {
        Class<?>[] classArray = new Class[]{RemoteCallback$1.class};
        return MethodType.methodType(Object.class, classArray);
    }

    // Lazily linked call sites and handles, one cell per slot; a linkage failure is cached and rethrown.
    private static final class Linkage {
        /**
         * Nine slots, 0 through 8, one for each cached site or handle in this class. Because the
         * array is static, every instance reuses the first linked result.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);
        final Object value;
        final LinkageError error;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet installs a value only into an empty slot. If two threads link at once,
            // both return the Linkage stored first, and the other's result is dropped.
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            // A stored failure is thrown again on every call, as the same LinkageError object.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * objectArray[2] is the expected site type. The bootstrap must return a CallSite whose
         * target type equals it exactly, or the ClassCastException or WrongMethodTypeException
         * thrown here is wrapped below.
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
         * Requires a bootstrap with at least two parameters and Lookup first. Its result goes
         * through an identity handle for the class in objectArray[2], which converts the value to
         * that class or throws.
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
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError, each keeping the message.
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
            // The error's cause is the exception's own cause when it has one, and otherwise the
            // exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased at run time, so the throwable is rethrown unchanged, even a
            // checked one. The RuntimeException return type lets callers write throw pass(...).
            throw (T) throwable;
        }
    }
}
