/*
 * Provides a Parcelable.Creator for WpsResult whose constructor, createFromParcel and newArray
 * each dispatch through a lazily bootstrapped CallSite rather than running their bodies directly.
 * The private $$robo$$ methods holding the real logic reach the bootstrap only as method handles,
 * and the bootstrap decides what the site targets. Resolved sites, handles and any resolution
 * errors are cached per slot in the nine-entry Linkage.cells array, shared by every instance. A
 * constructed object first receives __robo_data__ from the initializing call site and only then
 * dispatches its constructor call site.
 */
package android.net.wifi;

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

@DoNotMock("This class is final. Consider either:\n" +
    "1. Using the real class.\n" +
    "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
    "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WpsResult$1 implements Parcelable.Creator<WpsResult>, ShadowedObject {
    /**
     * Set once by $$robo$init to whatever the initializing call site returns and exposed by
     * $$robo$getData; transient, so Java serialization leaves it out.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_net_wifi_WpsResult_1$__constructor__() {
    }

    /**
     * status is read first, as a constant name. Enum.valueOf throws NullPointerException when that
     * string is null and IllegalArgumentException when it names no Status constant; in either case
     * pin is never read.
     */
    private final WpsResult $$robo$$android_net_wifi_WpsResult_1$createFromParcel(Parcel in) {
        WpsResult result = new WpsResult();
        result.status = WpsResult.Status.valueOf(in.readString());
        result.pin = in.readString();
        return result;
    }

    /**
     * Elements start as null; a negative size throws NegativeArraySizeException.
     */
    private final WpsResult[] $$robo$$android_net_wifi_WpsResult_1$newArray(int size) {
        return new WpsResult[size];
    }

    private void __constructor__() {
        $$robo$$android_net_wifi_WpsResult_1$__constructor__();
    }

    /**
     * $$robo$init comes first, so __robo_data__ is filled before the constructor call site runs;
     * it performs no lookup if the field is already non-null.
     */
    WpsResult$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Forwards this and the Parcel to the call site in cell 3. Its bootstrap was handed the
     * private createFromParcel body as a handle and chooses the target that actually runs.
     */
    @Override // android.os.Parcelable.Creator
    public WpsResult createFromParcel(Parcel parcel) { return invokeCreateFromParcel(this, parcel); }

    @Override // android.os.Parcelable.Creator
    public WpsResult[] newArray(int i) { return invokeNewArray(this, i); }

    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() { return this.__robo_data__; }

    /**
     * Cell 0 holds the constructor call site. Calling invokeExact with one WpsResult$1 argument
     * and discarding the result demands a target of type (WpsResult$1)void exactly. Throwables
     * from the target escape unchanged through Linkage.pass.
     */
    private static void invokeConstructor(WpsResult$1 self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The spec order lookup, name, type, handle, 0 must follow bootstrapType's
                // parameters: Lookup, String, MethodType, MethodHandle, int.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Cell 1 holds the static bootstrap handle reused by the constructor, createFromParcel and
     * newArray sites. Reflective failures are mapped to a LinkageError by Linkage.failure so the
     * cell can store and rethrow them.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(1, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        Class<?>[] ptypes = {WpsResult$1.class};
        return MethodType.methodType(Void.TYPE, ptypes);
    }

    /**
     * findSpecial with WpsResult$1 as special caller binds the private no-arg method directly and
     * adds the receiver, giving (WpsResult$1)void, identical to constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(WpsResult$1.class, "$$robo$$android_net_wifi_WpsResult_1$__constructor__", noArgType(), WpsResult$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(2, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgType() { return MethodType.methodType(Void.TYPE, new Class[0]); }

    private static WpsResult invokeCreateFromParcel(WpsResult$1 self, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            // The (WpsResult) cast fixes the exact call type as (WpsResult$1, Parcel)WpsResult;
            // invokeExact rejects any other type with WrongMethodTypeException.
            return (WpsResult) ((CallSite) linked.get()).getTarget().invokeExact(self, parcel);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(WpsResult.class, new Class[]{WpsResult$1.class, Parcel.class});
    }

    /**
     * Worked type: createFromParcelType (Parcel)WpsResult gains the receiver through findSpecial.
     * That gives (WpsResult$1, Parcel)WpsResult, which equals createFromParcelSiteType as
     * Linkage.site requires.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(WpsResult$1.class, "$$robo$$android_net_wifi_WpsResult_1$createFromParcel", createFromParcelType(), WpsResult$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(4, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(WpsResult.class, new Class[]{Parcel.class});
    }

    /**
     * Cells 5 and 6 hold the newArray site and handle. The site type (WpsResult$1, int)WpsResult[]
     * keeps size as a primitive int so invokeExact matches.
     */
    private static WpsResult[] invokeNewArray(WpsResult$1 self, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (WpsResult[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(WpsResult[].class, new Class[]{WpsResult$1.class, Integer.TYPE});
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(WpsResult$1.class, "$$robo$$android_net_wifi_WpsResult_1$newArray", newArrayType(), WpsResult$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(6, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(WpsResult[].class, new Class[]{Integer.TYPE});
    }

    /**
     * Uses the bootstrapInit handle from cell 8, which takes only lookup, name and type. The
     * target returns a plain Object, which becomes __robo_data__.
     */
    private static Object invokeInitializing(WpsResult$1 self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(8, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[]{WpsResult$1.class});
    }

    // Per-cell cache of a resolved call site or handle, or of the error that resolving it raised.
    private static final class Linkage {
        /**
         * Slots 0 to 8 hold, in order: constructor site, bootstrap handle, constructor handle,
         * createFromParcel site and handle, newArray site and handle, initializing site,
         * bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet from null stores its Linkage. A racing thread's Linkage is
         * dropped and it returns the winner's, so every caller of a cell shares one outcome.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on each call, so a failed cell is never resolved again.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * specs[2] is the requested MethodType, and the target type must equal it, e.g.
         * (WpsResult$1, int)WpsResult[] for cell 5. Errors propagate as they are. Other
         * Throwables, including the ClassCastException and WrongMethodTypeException thrown here,
         * become a BootstrapMethodError, which callers catch as LinkageError and cache.
         */
        static Object site(MethodHandle bootstrap, Object... specs) {
            try {
                Object site = bootstrap.invokeWithArguments(specs);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) site).getTarget().type().equals(specs[2])) {
                    return site;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... specs) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) specs[2]).invoke(bootstrap.invokeWithArguments(specs));
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * A cause that is already a LinkageError is reused. Otherwise IllegalAccessException maps
         * to IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
         * to NoSuchFieldError, and any other type to IncompatibleClassChangeError; the checks are
         * disjoint, so only one can win. The error keeps the message, and its cause is the
         * exception's own cause when present, else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            LinkageError error2 = e instanceof IllegalAccessException ? new IllegalAccessError(e.getMessage()) : error;
            LinkageError error3 = e instanceof NoSuchMethodException ? new NoSuchMethodError(e.getMessage()) : error2;
            LinkageError error4 = e instanceof NoSuchFieldException ? new NoSuchFieldError(e.getMessage()) : error3;
            error4.initCause(e.getCause() == null ? e : e.getCause());
            return error4;
        }

        // Rethrows any throwable without the caller having to declare it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // T is inferred as RuntimeException where it is called. Written as throw
            // Linkage.pass(th), the statement needs no following return.
            throw (T) t;
        }
    }
}
