/*
 * Implements the Parcelable.Creator that rebuilds ProviderInfo objects from a Parcel and allocates
 * ProviderInfo arrays. The constructor and both Creator methods never run their bodies directly:
 * each hands off to a static link method, which on first use builds a CallSite and then invokes
 * that site's current target. A site is built by calling an InvokeDynamicSupport bootstrap with a
 * direct handle to the matching private body. Handles, sites and linkage failures are cached in
 * the shared Linkage cells, one fixed slot per item, so each is resolved once per class. The
 * constructor fills __robo_data__ before linking its own body.
 */
package android.content.pm;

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

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ProviderInfo$1 implements Parcelable.Creator<ProviderInfo>, ShadowedObject {
    /**
     * Set once, by $$robo$init, to whatever the bootstrapInit call site returns for this instance.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_content_pm_ProviderInfo_1$__constructor__() {
    }

    private final ProviderInfo $$robo$$android_content_pm_ProviderInfo_1$createFromParcel(Parcel in) {
        // The Parcel is passed straight to the ProviderInfo constructor, so reading order and
        // field layout are decided there.
        return new ProviderInfo(in, null);
    }

    private final ProviderInfo[] $$robo$$android_content_pm_ProviderInfo_1$newArray(int size) {
        // A negative size fails with NegativeArraySizeException, and zero gives an empty array.
        return new ProviderInfo[size];
    }

    private void __constructor__() {
        $$robo$$android_content_pm_ProviderInfo_1$__constructor__();
    }

    /**
     * __robo_data__ is filled before the constructor body is dispatched, so it is already set when
     * that body's call site runs.
     */
    ProviderInfo$1() {
        $$robo$init();
        linkConstructor(this);
    }

    @Override // android.os.Parcelable.Creator
    public ProviderInfo createFromParcel(Parcel parcel) {
        return linkCreateFromParcel(this, parcel);
    }

    @Override // android.os.Parcelable.Creator
    public ProviderInfo[] newArray(int size) {
        return linkNewArray(this, size);
    }

    /**
     * The null check makes this idempotent, so calling it again keeps the first value.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * If linking fails, the LinkageError is cached in cell 0, and every later construction
     * rethrows the same error without trying to link again.
     */
    private static void linkConstructor(ProviderInfo$1 receiver) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Errors from bootstrapHandle() or constructorHandle() are raised inside this try.
                // Those that are LinkageErrors are cached here as well, but any other Error
                // propagates uncached.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The looked-up type must match bootstrapType() exactly, or findStatic fails and
                // the mapped error is stored permanently.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // These five parameters line up with the five values passed after the bootstrap handle in
        // each Linkage.site call: the lookup, the name, the site type, the target handle and an
        // int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {ProviderInfo$1.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial binds the private body non-virtually and prepends the receiver, so
                // noArgsType ()void becomes (ProviderInfo$1)void. That equals constructorType(),
                // which is the check Linkage.site applies to the site's target.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ProviderInfo$1.class, "$$robo$$android_content_pm_ProviderInfo_1$__constructor__", noArgsType(), ProviderInfo$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgsType() {
        Class<?>[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static ProviderInfo linkCreateFromParcel(ProviderInfo$1 receiver, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The cast to ProviderInfo is part of the exact signature, so invokeExact sees the
            // return type (ProviderInfo$1,Parcel)ProviderInfo.
            return (ProviderInfo) ((CallSite) linked.get()).getTarget().invokeExact(receiver, parcel);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameters = {ProviderInfo$1.class, Parcel.class};
        return MethodType.methodType(ProviderInfo.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // The receiver is prepended again, so (Parcel)ProviderInfo becomes
                // (ProviderInfo$1,Parcel)ProviderInfo, matching createFromParcelSiteType().
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ProviderInfo$1.class, "$$robo$$android_content_pm_ProviderInfo_1$createFromParcel", createFromParcelType(), ProviderInfo$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(ProviderInfo.class, parameters);
    }

    private static ProviderInfo[] linkNewArray(ProviderInfo$1 receiver, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // Passing size as an int, not a boxed Integer, keeps the call type equal to
            // (ProviderInfo$1,int)ProviderInfo[].
            return (ProviderInfo[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, size);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = {ProviderInfo$1.class, Integer.TYPE};
        return MethodType.methodType(ProviderInfo[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(ProviderInfo$1.class, "$$robo$$android_content_pm_ProviderInfo_1$newArray", newArrayType(), ProviderInfo$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        Class<?>[] parameters = {Integer.TYPE};
        return MethodType.methodType(ProviderInfo[].class, parameters);
    }

    private static Object linkInit(ProviderInfo$1 receiver) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // This site takes only three bootstrap arguments. Index 2 is still the site type
                // initType(), so the target type check in Linkage.site applies unchanged.
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {ProviderInfo$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        /**
         * Slots 0 to 8 are fixed per item: 0 is the constructor site, 1 the bootstrap, 2 the
         * constructor handle, 3 and 4 the createFromParcel site and handle, 5 and 6 the newArray
         * site and handle, 7 the init site and 8 the init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first stored Linkage wins. A thread that loses the race discards its own
            // result and returns the winner's, so every caller sees one value per slot.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown as the very same error object each time, rather than a
         * fresh one.
         */
        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError != null) {
                throw linkageError;
            }
            return this.value;
        }

        /**
         * arguments[2] is always the expected MethodType. A bootstrap that returns a non-CallSite,
         * or a site whose target type differs, is rejected before anything is cached.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * This refuses any bootstrap whose first parameter is not a Lookup, or that takes fewer
         * than two parameters. It then passes the bootstrap's result through an identity handle
         * for the class in arguments[2], which casts the result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError already carried as the cause is returned as is, with no wrapping.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the checks below narrow it. For
            // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the exception's own cause when it has one, and otherwise the exception
            // itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        // Rethrows any throwable unchecked; the return type only lets callers write "throw pass(...)".
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
