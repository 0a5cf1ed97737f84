/*
 * Acts as the Parcelable.Creator for ConnectionRequest, building requests from a Parcel and
 * allocating ConnectionRequest arrays, but the constructor and both public methods run their
 * bodies through Robolectric call sites rather than calling them directly. Each entry point hands
 * off to a static invoke helper. That helper lazily builds a CallSite with InvokeDynamicSupport's
 * bootstrap, using a handle to the matching private $$robo$$ method as the default target, then
 * invokes the site's current target. Handles, sites and linkage failures are cached in the shared
 * Linkage.cells array, one slot per index, so each is resolved once per class. The constructor
 * runs $$robo$init first, so __robo_data__ is filled before the dispatched constructor body runs.
 */
package android.telecom;

import android.os.Parcel;
import android.os.Parcelable;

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
 * Marks the type for Error Prone's DoNotMock check, so tests that mock it are flagged; the text
 * lists the alternatives to mocking.
 */
@DoNotMock(value="This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ConnectionRequest$1
implements Parcelable.Creator<ConnectionRequest>, ShadowedObject {
    /**
     * Empty default constructor body, reached through the call site in invokeConstructor.
     * constructorHandle finds it by this exact name, so renaming it makes the first construction
     * fail with NoSuchMethodError.
     */
    private void $$robo$$android_telecom_ConnectionRequest_1$__constructor__() {
    }

    /**
     * Default createFromParcel body, reached through the site in cell 3. Its name and its
     * (Parcel)ConnectionRequest type must match the lookup in createFromParcelHandle.
     */
    private final ConnectionRequest $$robo$$android_telecom_ConnectionRequest_1$createFromParcel(Parcel parcel) {
        return new ConnectionRequest(parcel, null);
    }

    /**
     * Default newArray body, reached through the site in cell 5 and looked up by this name in
     * newArrayHandle.
     */
    private final ConnectionRequest[] $$robo$$android_telecom_ConnectionRequest_1$newArray(int size) {
        // A negative size makes the array allocation throw NegativeArraySizeException. A size of 0
        // yields an empty array.
        return new ConnectionRequest[size];
    }

    /**
     * Calls the default constructor body directly, without going through any call site.
     */
    private void __constructor__() {
        this.$$robo$$android_telecom_ConnectionRequest_1$__constructor__();
    }

    @Override
    public ConnectionRequest createFromParcel(Parcel parcel) {
        // The target of the linked call site decides what runs. With the default target, that is
        // the private $$robo$$ createFromParcel body.
        return ConnectionRequest$1.invokeCreateFromParcel(this, parcel);
    }

    @Override
    public ConnectionRequest[] newArray(int size) {
        // Dispatches through the site in cell 5 in the same way as createFromParcel.
        return ConnectionRequest$1.invokeNewArray(this, size);
    }

    /**
     * Per-instance data produced by the initializing call site and exposed through ShadowedObject
     * by $$robo$getData. Because the field is transient, Java serialization skips it.
     */
    public transient Object __robo_data__;

    ConnectionRequest$1() {
        this.$$robo$init();
        ConnectionRequest$1.invokeConstructor(this);
    }

    protected void $$robo$init() {
        // The null check keeps data that is already set, so a repeated call does not ask the call
        // site again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = ConnectionRequest$1.invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void invokeConstructor(ConnectionRequest$1 __robo_this__) {
        // Cell 0 holds the constructor site, built with the name "__constructor__", the type
        // (ConnectionRequest$1)void and the default body handle. A LinkageError from linking is
        // cached too, so every later call rethrows that same error without retrying.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(ConnectionRequest$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", ConnectionRequest$1.constructorType(), ConnectionRequest$1.constructorHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        // linkage.get() rethrows a cached error. invokeExact needs the exact static types, so the
        // receiver stays typed as ConnectionRequest$1. Throwables from the target go through pass,
        // which rethrows them unchanged.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(__robo_this__);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the InvokeDynamicSupport.bootstrap handle that cells 0, 3 and 5 all share.
        // failure turns a ReflectiveOperationException into a LinkageError, so the cache only ever
        // holds LinkageErrors.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", ConnectionRequest$1.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // The parameters are lookup, name, site type, default target handle and an int. Each site
        // call here passes exactly these, with the int as 0.
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, classArray);
    }

    /**
     * Linkage.site requires the bootstrapped target to have exactly this type.
     */
    private static MethodType constructorType() {
        Class<?>[] classArray = new Class[]{ConnectionRequest$1.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    private static MethodHandle constructorHandle() {
        // findSpecial with this class as the caller binds to this class's own body, with no
        // virtual dispatch. The receiver is prepended to initializerType's empty parameter list,
        // giving (ConnectionRequest$1)void, which equals constructorType.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ConnectionRequest$1.class, "$$robo$$android_telecom_ConnectionRequest_1$__constructor__", ConnectionRequest$1.initializerType(), ConnectionRequest$1.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType initializerType() {
        Class<?>[] classArray = new Class[]{};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    private static ConnectionRequest invokeCreateFromParcel(ConnectionRequest$1 __robo_this__, Parcel parcel) {
        // Cell 3 follows the same steps as cell 0. The result is cast to ConnectionRequest, the
        // return type of the site type, so invokeExact sees the exact signature
        // (ConnectionRequest$1,Parcel)ConnectionRequest.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(ConnectionRequest$1.bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", ConnectionRequest$1.createFromParcelSiteType(), ConnectionRequest$1.createFromParcelHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (ConnectionRequest)((CallSite)linkage.get()).getTarget().invokeExact(__robo_this__, parcel);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] classArray = new Class[]{ConnectionRequest$1.class, Parcel.class};
        return MethodType.methodType(ConnectionRequest.class, classArray);
    }

    private static MethodHandle createFromParcelHandle() {
        // Prepending the receiver to createFromParcelType gives
        // (ConnectionRequest$1,Parcel)ConnectionRequest, the same as createFromParcelSiteType, so
        // the type check in site passes with the default target.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ConnectionRequest$1.class, "$$robo$$android_telecom_ConnectionRequest_1$createFromParcel", ConnectionRequest$1.createFromParcelType(), ConnectionRequest$1.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType createFromParcelType() {
        Class<?>[] classArray = new Class[]{Parcel.class};
        return MethodType.methodType(ConnectionRequest.class, classArray);
    }

    private static ConnectionRequest[] invokeNewArray(ConnectionRequest$1 __robo_this__, int size) {
        // size is passed as a primitive int, not boxed, to match the int in newArraySiteType for
        // invokeExact.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(ConnectionRequest$1.bootstrapHandle(), MethodHandles.lookup(), "newArray", ConnectionRequest$1.newArraySiteType(), ConnectionRequest$1.newArrayHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (ConnectionRequest[])((CallSite)linkage.get()).getTarget().invokeExact(__robo_this__, size);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] classArray = new Class[]{ConnectionRequest$1.class, Integer.TYPE};
        return MethodType.methodType(ConnectionRequest[].class, classArray);
    }

    private static MethodHandle newArrayHandle() {
        // Cell 6: receiver plus newArrayType gives (ConnectionRequest$1,int)ConnectionRequest[],
        // equal to newArraySiteType.
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(ConnectionRequest$1.class, "$$robo$$android_telecom_ConnectionRequest_1$newArray", ConnectionRequest$1.newArrayType(), ConnectionRequest$1.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType newArrayType() {
        Class<?>[] classArray = new Class[]{Integer.TYPE};
        return MethodType.methodType(ConnectionRequest[].class, classArray);
    }

    private static Object invokeInitializing(ConnectionRequest$1 __robo_this__) {
        // Cell 7 uses bootstrapInit with only a lookup, a name and a type, and no default handle.
        // The site's target receives the instance, and its result becomes __robo_data__.
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(ConnectionRequest$1.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", ConnectionRequest$1.initializingSiteType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(__robo_this__);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        // Cell 8 caches the bootstrapInit handle, and failures are cached the same way as in
        // bootstrapHandle.
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", ConnectionRequest$1.bootstrapInitType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapInitType() {
        // These three parameter types match the three arguments passed to site in
        // invokeInitializing.
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] classArray = new Class[]{ConnectionRequest$1.class};
        return MethodType.methodType(Object.class, classArray);
    }

    // Lazily linked handles and call sites, cached per cell index together with any linkage failure.
    private static final class Linkage {
        /**
         * Nine slots, indices 0 to 8, one per handle or site above. A new index needs a larger
         * array, or get throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet stores only into an empty slot. When two threads link at once, the
            // first entry stored wins and both threads return it, so every caller uses the same
            // cached value or error.
            cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            // A cached failure is rethrown on every access, never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap and checks that the result is a CallSite whose target type equals
         * the third argument, the site type. Errors pass through unchanged. Anything else,
         * including the ClassCastException and WrongMethodTypeException thrown here, becomes a
         * BootstrapMethodError, which is a LinkageError, so the callers' catch blocks cache it.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object v = methodHandle.invokeWithArguments(objectArray);
                if (!(v instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)v).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return v;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Requires the bootstrap to take at least two parameters with a Lookup first. Its
                // result is then passed through an identity handle for the class in the third
                // argument, which converts it to that type. A mismatch is wrapped as
                // BootstrapMethodError.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and anything else to IncompatibleClassChangeError. Each keeps
            // the message and takes the cause, or the exception itself when there is none. For
            // example, findSpecial failing on a renamed body yields NoSuchMethodError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased, so the throwable is rethrown as is, even a checked one,
            // without wrapping it or declaring it. The RuntimeException return type only lets
            // callers write throw pass(t); the method never returns.
            throw (T) throwable;
        }
    }
}
